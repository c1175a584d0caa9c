// Stand-in for Red5: not the real Red5 class.
package org.red5.server;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.red5.server.api.IScope;
import org.red5.server.api.event.IEventListener;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * A scope stands for a folder: the global scope (no parent) for the red5.webapp.root folder, a
 * child scope for the sub-folder of its parent's folder named after it.
 */
public class Scope implements IScope {

	private static final PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();

	private final IScope parent;

	private final String type;

	private final String name;

	private final Map<String, IScope> children = new ConcurrentHashMap<>();

	private final Set<IEventListener> listeners = ConcurrentHashMap.newKeySet();

	private volatile boolean started;

	private Scope(IScope parent, String type, String name) {
		this.parent = parent;
		this.type = type;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public IScope getParent() {
		return parent;
	}

	public String getType() {
		return type;
	}

	public IScope getScope(String name) {
		return name == null ? null : children.get(name);
	}

	public boolean addChildScope(IScope scope) {
		return children.putIfAbsent(scope.getName(), scope) == null;
	}

	public boolean createChildScope(String name) {
		return addChildScope(new Scope(this, "scope", name));
	}

	public Resource[] getResources(String pattern) throws IOException {
		Resource[] found = resolver.getResources("file:" + folder() + "/" + pattern);
		Resource[] resources = new Resource[found.length];
		for (int i = 0; i < found.length; i++) {
			resources[i] = new WebappResource(found[i].getFile());
		}
		return resources;
	}

	public Resource getResource(String path) {
		return new WebappResource(new File(folder(), path));
	}

	/**
	 * A file of the webapp; as with a servlet container's resources, a folder counts as readable too.
	 */
	private static class WebappResource extends FileSystemResource {

		WebappResource(File file) {
			super(file);
		}

		@Override
		public boolean isReadable() {
			return getFile().canRead();
		}

	}

	public void addEventListener(IEventListener listener) {
		listeners.add(listener);
	}

	/**
	 * Only sets a flag and returns true in this stub, whereas Red5's scope does more work when it
	 * starts.
	 */
	public boolean start() {
		started = true;
		return true;
	}

	public String toString() {
		return "Scope [type=" + type + ", name=" + name + ", folder=" + folder() + ", started=" + started + "]";
	}

	// the folder this scope stands for
	private String folder() {
		String root = System.getProperty("red5.webapp.root");
		if (parent == null) {
			return root;
		}
		return (parent instanceof Scope ? ((Scope) parent).folder() : root) + "/" + name;
	}

	public static class Builder {

		private final IScope parent;

		private final String type;

		private final String name;

		/**
		 * The persistent flag is ignored in this stub, whereas Red5's builder passes it on to the
		 * scope it builds.
		 */
		public Builder(IScope parent, String type, String name, boolean persistent) {
			this.parent = parent;
			this.type = type;
			this.name = name;
		}

		public Scope build() {
			return new Scope(parent, type, name);
		}

	}

}
