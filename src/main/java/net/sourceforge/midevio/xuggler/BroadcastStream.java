/*
 * Server-side live stream that a processor pushes events into. It keeps no subscriber list of its
 * own. On each dispatch or count, it asks the provider service for the live broadcast scope at its
 * scope and published name, and uses that scope's consumers. start, stop and close only flip a
 * flag that gates dispatch.
 */
package net.sourceforge.midevio.xuggler;

import net.sourceforge.midevio.Application;

import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.IScope;
import org.red5.server.api.event.IEvent;
import org.red5.server.api.event.IEventListener;
import org.red5.server.api.stream.IBroadcastStream;
import org.red5.server.stream.IBroadcastScope;
import org.red5.server.stream.IProviderService;
import org.slf4j.Logger;

/**
 * Live stream published by a processor; its subscribers are those of its broadcast scope.
 */
public class BroadcastStream implements IBroadcastStream {

	private static Logger log = Red5LoggerFactory.getLogger(BroadcastStream.class, "imux");

	private final String name;

	private String publishedName;

	private IScope scope;

	/**
	 * Volatile so that a stop on one thread is seen by the thread dispatching events. stop and
	 * close have the same effect here.
	 */
	private volatile boolean started;

	public BroadcastStream(String name) {
		this.name = name;
	}

	public void start() {
		log.debug("[{}] Start", name);
		started = true;
	}

	public void stop() {
		log.debug("[{}] Stop", name);
		started = false;
	}

	public void close() {
		log.debug("[{}] Close", name);
		started = false;
	}

	/**
	 * Hands the event to each subscriber while the stream is started.
	 * 
	 * @param event
	 */
	public void dispatchEvent(IEvent event) {
		IBroadcastScope bs = getBroadcastScope();
		// Events are dropped while the stream is stopped, or when the lookup finds no broadcast
		// scope for the published name.
		if (started && bs != null) {
			for (IEventListener consumer : bs.getConsumers()) {
				consumer.notifyEvent(event);
			}
		}
	}

	public int getConsumerCount() {
		IBroadcastScope bs = getBroadcastScope();
		// Reports 0 when no broadcast scope exists for the published name yet.
		return (bs == null) ? 0 : bs.getConsumers().size();
	}

	/**
	 * The lookup is repeated on every call, so subscribers that join or leave are seen at once. It
	 * needs a providerService bean in the application context.
	 */
	private IBroadcastScope getBroadcastScope() {
		IProviderService providerService = (IProviderService) Application.getBean("providerService");
		return providerService.getLiveProviderInput(scope, publishedName, false);
	}

	public String getPublishedName() {
		return publishedName;
	}

	public void setPublishedName(String publishedName) {
		this.publishedName = publishedName;
	}

	public IScope getScope() {
		return scope;
	}

	public void setScope(IScope scope) {
		this.scope = scope;
	}

	@Override
	public String toString() {
		return "[BroadcastStream name=" + name + ", publishedName=" + publishedName + ", started=" + started + "]";
	}

}
