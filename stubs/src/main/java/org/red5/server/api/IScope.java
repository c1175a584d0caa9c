// Stand-in for Red5: not the real Red5 interface.
package org.red5.server.api;

import java.io.IOException;

import org.springframework.core.io.Resource;

public interface IScope {

	String getName();

	IScope getParent();

	IScope getScope(String name);

	boolean addChildScope(IScope scope);

	boolean createChildScope(String name);

	Resource[] getResources(String pattern) throws IOException;

	Resource getResource(String path);

}
