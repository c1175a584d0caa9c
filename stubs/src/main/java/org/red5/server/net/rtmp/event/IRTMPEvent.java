// Stand-in for Red5: not the real Red5 interface.
package org.red5.server.net.rtmp.event;

import org.red5.server.api.event.IEvent;

public interface IRTMPEvent extends IEvent {

	int getTimestamp();

	void setTimestamp(int timestamp);

	void release();

}
