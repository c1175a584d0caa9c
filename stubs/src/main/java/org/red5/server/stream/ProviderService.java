// Stand-in for Red5: not the real Red5 class.
package org.red5.server.stream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.red5.server.api.IScope;
import org.red5.server.api.stream.IBroadcastStream;

/**
 * Keeps, per scope, a BroadcastScope for each live stream name.
 */
public class ProviderService implements IProviderService {

	/**
	 * Inputs live in this map keyed by scope, whereas Red5 keeps each broadcast scope as a child
	 * of the scope it belongs to.
	 */
	private final Map<IScope, Map<String, BroadcastScope>> inputs = new ConcurrentHashMap<>();

	private Map<String, BroadcastScope> inputs(IScope scope) {
		return inputs.computeIfAbsent(scope, s -> new ConcurrentHashMap<>());
	}

	public synchronized boolean registerBroadcastStream(IScope scope, String name, IBroadcastStream stream) {
		BroadcastScope bs = inputs(scope).computeIfAbsent(name, BroadcastScope::new);
		if (bs.getStream() != null) {
			return false;
		}
		bs.setStream(stream);
		return true;
	}

	public synchronized boolean unregisterBroadcastStream(IScope scope, String name, IBroadcastStream stream) {
		Map<String, BroadcastScope> map = inputs(scope);
		BroadcastScope bs = map.get(name);
		if (bs == null || bs.getStream() != stream) {
			return false;
		}
		map.remove(name);
		return true;
	}

	public synchronized IBroadcastScope getLiveProviderInput(IScope scope, String name, boolean needCreate) {
		Map<String, BroadcastScope> map = inputs(scope);
		return needCreate ? map.computeIfAbsent(name, BroadcastScope::new) : map.get(name);
	}

	public synchronized List<String> getBroadcastStreamNames(IScope scope) {
		List<String> names = new ArrayList<>();
		for (BroadcastScope bs : inputs(scope).values()) {
			if (bs.getStream() != null) {
				names.add(bs.getName());
			}
		}
		return names;
	}

}
