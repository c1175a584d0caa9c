// Stand-in for Red5: not the real Red5 class.
package org.red5.server;

import java.nio.file.Paths;

import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.IScope;
import org.red5.server.scheduling.SchedulingService;
import org.red5.server.stream.ProviderService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Does the host's part: the host beans, the webapp context, the scopes and the handler's
 * start and stop.
 */
public class Launcher {

	private static final Logger log = LoggerFactory.getLogger(Launcher.class);

	private static GenericApplicationContext host;

	/**
	 * Unlike Red5's Launcher, which boots the whole server from its configuration files, this stub
	 * builds only two host beans, one webapp context and a global and an application scope by
	 * hand.
	 */
	public static ConfigurableApplicationContext start() {
		String root = System.getProperty("red5.webapp.root");
		if (root == null) {
			root = Paths.get("webapps").toAbsolutePath().toString();
			System.setProperty("red5.webapp.root", root);
		}
		// host beans, one host for the JVM as the webapp may be started again
		synchronized (Launcher.class) {
			if (host == null) {
				host = new GenericApplicationContext();
				host.registerBean("providerService", ProviderService.class);
				host.registerBean("schedulingService", SchedulingService.class);
				host.refresh();
			}
		}
		// webapp context
		FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext(new String[] { "file:" + root + "/imux/WEB-INF/red5-web.xml" }, host);
		// scopes
		Scope global = new Scope.Builder(null, "global", "default", true).build();
		Scope app = new Scope.Builder(global, "application", "imux", true).build();
		global.addChildScope(app);
		global.start();
		app.start();
		// handler
		MultiThreadedApplicationAdapter handler = context.getBean("web.handler", MultiThreadedApplicationAdapter.class);
		if (!handler.appStart(app)) {
			log.warn("appStart returned false for {}", app);
		}
		context.addApplicationListener(new ApplicationListener<ContextClosedEvent>() {
			public void onApplicationEvent(ContextClosedEvent event) {
				if (event.getApplicationContext() == context) {
					handler.appStop(app);
				}
			}
		});
		log.info("Webapp imux started");
		return context;
	}

	public static void main(String[] args) throws InterruptedException {
		ConfigurableApplicationContext context = start();
		context.registerShutdownHook();
		Thread.currentThread().join();
	}

}
