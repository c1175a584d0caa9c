// Stand-in for Red5: not the real Red5 class.
package org.red5.server.stream;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.red5.server.api.event.IEventListener;
import org.red5.server.api.stream.IBroadcastStream;

/**
 * The live input of one stream name in a scope: the registered stream and its consumers.
 */
public class BroadcastScope implements IBroadcastScope {

	private final String name;

	private final Map<String, Object> attributes = new ConcurrentHashMap<>();

	private final Set<IEventListener> consumers = new CopyOnWriteArraySet<>();

	private IBroadcastStream stream;

	public BroadcastScope(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public void subscribe(IEventListener consumer) {
		consumers.add(consumer);
	}

	public Collection<IEventListener> getConsumers() {
		return consumers;
	}

	IBroadcastStream getStream() {
		return stream;
	}

	void setStream(IBroadcastStream stream) {
		this.stream = stream;
	}

	public String toString() {
		return "BroadcastScope [name=" + name + ", consumers=" + consumers.size() + "]";
	}

}
