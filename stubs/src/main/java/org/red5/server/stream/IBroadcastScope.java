// Stand-in for Red5: not the real Red5 interface.
package org.red5.server.stream;

import java.util.Collection;

import org.red5.server.api.event.IEventListener;

public interface IBroadcastScope {

	void setAttribute(String name, Object value);

	void subscribe(IEventListener consumer);

	Collection<IEventListener> getConsumers();

}
