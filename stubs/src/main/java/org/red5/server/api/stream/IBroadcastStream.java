// Stand-in for Red5: not the real Red5 interface.
package org.red5.server.api.stream;

import org.red5.server.api.IScope;

public interface IBroadcastStream {

	String getPublishedName();

	void setPublishedName(String name);

	IScope getScope();

	void start();

	void stop();

	void close();

}
