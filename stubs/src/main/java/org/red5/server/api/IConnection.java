// Stand-in for Red5: not the real Red5 interface.
package org.red5.server.api;

public interface IConnection {

	IScope getScope();

}
