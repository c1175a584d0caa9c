// Stand-in for Red5: not the real Red5 class.
package org.red5.server.api;

import org.red5.server.Scope;

public class ScopeUtils {

	/**
	 * Only this stub's Scope class with the type string "application" counts as an application
	 * here.
	 */
	public static boolean isApp(IScope scope) {
		return scope instanceof Scope && "application".equals(((Scope) scope).getType());
	}

	public static IScope findApplication(IScope from) {
		IScope scope = from;
		while (scope != null && !isApp(scope)) {
			scope = scope.getParent();
		}
		return scope;
	}

	public static IScope resolveScope(IScope from, String path) {
		IScope scope = from;
		if (path == null) {
			return null;
		}
		for (String segment : path.split("/")) {
			if (segment.isEmpty()) {
				continue;
			}
			if (scope == null) {
				return null;
			}
			scope = scope.getScope(segment);
		}
		return scope;
	}

}
