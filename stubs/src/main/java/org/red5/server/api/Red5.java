// Stand-in for Red5: not the real Red5 class.
package org.red5.server.api;

public class Red5 {

	private static final ThreadLocal<IConnection> connLocal = new ThreadLocal<>();

	public static IConnection getConnectionLocal() {
		return connLocal.get();
	}

	public static void setConnectionLocal(IConnection connection) {
		if (connection == null) {
			connLocal.remove();
		} else {
			connLocal.set(connection);
		}
	}

}
