// Stand-in for Red5: not the real Red5 interface.
package org.red5.server.api.service;

import org.red5.server.api.IConnection;

public interface IServiceCapableConnection extends IConnection {

	void invoke(String method, Object[] params);

}
