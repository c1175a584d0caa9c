// Stand-in for Red5: not the real Red5 interface.
package org.red5.server.stream;

import java.util.List;

import org.red5.server.api.IScope;
import org.red5.server.api.stream.IBroadcastStream;

public interface IProviderService {

	boolean registerBroadcastStream(IScope scope, String name, IBroadcastStream stream);

	boolean unregisterBroadcastStream(IScope scope, String name, IBroadcastStream stream);

	IBroadcastScope getLiveProviderInput(IScope scope, String name, boolean needCreate);

	List<String> getBroadcastStreamNames(IScope scope);

}
