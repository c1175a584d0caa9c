// Stand-in for Red5: not the real Red5 class.
package org.red5.server.adapter;

import org.red5.server.api.IScope;

public class MultiThreadedApplicationAdapter {

	public boolean appStart(IScope app) {
		return true;
	}

	public void appStop(IScope app) {
	}

}
