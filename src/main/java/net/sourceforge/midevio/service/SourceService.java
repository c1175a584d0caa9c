package net.sourceforge.midevio.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.sourceforge.midevio.Application;
import net.sourceforge.midevio.Configuration;
import net.sourceforge.midevio.Registry;
import net.sourceforge.midevio.feed.Feed;
import net.sourceforge.midevio.feed.ImageFeed;
import net.sourceforge.midevio.feed.RTSPFeed;
import net.sourceforge.midevio.process.ImageProcessor;
import net.sourceforge.midevio.process.Processor;
import net.sourceforge.midevio.process.RTSPProcessor;
import net.sourceforge.midevio.vo.Source;

import org.red5.compatibility.flex.messaging.io.ArrayCollection;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.Scope;
import org.red5.server.api.IScope;
import org.red5.server.api.ScopeUtils;
import org.red5.server.api.event.IEvent;
import org.red5.server.api.event.IEventListener;
import org.red5.server.api.scheduling.ISchedulingService;
import org.slf4j.Logger;
import org.springframework.beans.factory.DisposableBean;

/**
 * SourceService is used to load source definitions, start processing tasks for sources and to add new sources.
 * 
 */
public class SourceService implements DisposableBean {

	/** Logger */
	private static final Logger log = Red5LoggerFactory.getLogger(SourceService.class, "imux");

	/** Scope for stream handling **/
	private IScope streamsScope;

	/** Thread executor for imux tasks. */
	private static ExecutorService executor;

	/** Stream scope name. Default should be streams. */
	private static String streamScopeName = "streams";

	/** Use java for image resizing. */
	private static boolean useJavaResize = false;

	/**
	 * Initialize imux starting with building the stream scope that is <code>streams</code> by default.
	 * 
	 * @param scope Scope / Context
	 */
	public void init(IScope scope) {
		// An application scope is used as is; any other scope is replaced by its application, so
		// the streams scope always hangs off the application.
		if (ScopeUtils.isApp(scope)) {
			log.debug("Scope at init is Application scope");
		} else {
			scope = ScopeUtils.findApplication(scope);
		}
		// An existing streams scope is reused; a new one is built only when none resolves.
		streamsScope = ScopeUtils.resolveScope(scope, streamScopeName);
		if (streamsScope == null) {
			Scope.Builder scopeBuilder = new Scope.Builder(scope, "scope", streamScopeName, false);
			streamsScope = scopeBuilder.build();
			if (scope.addChildScope(streamsScope)) {
				log.debug("Stream scope {} created", streamsScope);
				//get a ref to the scope and check its there
				streamsScope = scope.getScope(streamScopeName);
				log.debug("Stream scope {} after get", streamsScope);
				// The listener and start calls need the concrete Scope class, so this cast fails
				// on any other IScope implementation.
				Scope tmp = (Scope) streamsScope;
				tmp.addEventListener(new IEventListener() {
					public void notifyEvent(IEvent event) {
						log.trace("Scope event: {}", event);
					}
				});
				//start the scope so we can publish to it
				if (tmp.start()) {
					log.debug("Streams scope started");
				} else {
					log.warn("Streams scope not started");
				}
			} else {
				log.warn("Streams scope was not created");
			}
		}
		// The executor is static and replaced on every init; createProcessor and the workers use
		// it, so it must exist before they run.
		executor = Executors.newCachedThreadPool();
		// start preconfigured sources if any
		executor.execute(new PreconfiguredImageSourceWorker());
		executor.execute(new PreconfiguredRTSPSourceWorker());
	}

	/**
	 * Creates image processors from configuration.
	 * 
	 * @param sources Source definitions
	 */
	private void createImageProcessors(Collection<Source> sources) {
		for (Source src : sources) {
			createProcessor(src);
		}
	}

	/**
	 * Creates RTSP processors from configuration.
	 * 
	 * @param sources Source definitions
	 */
	private void createRTSPProcessors(Collection<Source> sources) {
		for (Source src : sources) {
			createProcessor(src);
		}
	}

	/**
	 * Creates a processor for the given source.
	 * 
	 * @param src
	 */
	public void createProcessor(Source src) {
		// A feed is keyed by feed id and a processor by source id, so several sources may share
		// one feed.
		String feedId = src.getFeedId();
		String sourceId = src.getId();
		if (src.isRTSP()) {
			RTSPFeed feed = Registry.getRTSPFeed(feedId);
			if (feed == null) {
				log.debug("Feed not found for: {}", feedId);
				// create a new instance if not already present
				feed = new RTSPFeed();
				feed.setId(feedId);
				// expecting an RTSP url to stream from
				feed.setUrl(src.getUrl());
				// If init throws, the feed is neither registered nor run, but a processor is still
				// created below.
				try {
					// start the feed
					feed.init();
					Registry.register(feedId, feed);
					executor.execute(feed);
				} catch (Throwable t) {
					log.warn("Feed is not available: {}", feedId);
				}
			}
			// This cast assumes a source id never maps to a processor of another type.
			RTSPProcessor processor = (RTSPProcessor) Registry.getProcessor(sourceId);
			if (processor == null) {
				log.debug("Processor not found for: {}", sourceId);
				processor = new RTSPProcessor(src);
				processor.setId(sourceId);
				processor.setScope(streamsScope);
				Registry.register(sourceId, processor);
				// start the processor
				executor.execute(processor);
			}
		} else if (src.isHTTP()) {
			ImageFeed feed = Registry.getImageFeed(feedId);
			if (feed == null) {
				log.debug("Feed not found for: {}", feedId);
				// create a new instance if not already present
				feed = new ImageFeed();
				feed.setId(feedId);
				// The source that first creates a feed sets its interval and url; later sources
				// with the same feed id reuse it unchanged.
				feed.setInterval(src.getInterval());
				feed.setUrl(src.getUrl());
				try {
					// start the feed
					feed.init();
					Registry.register(feedId, feed);
					executor.execute(feed);
				} catch (Throwable t) {
					log.warn("Feed is not available: {}", feedId);
				}
			}
			ImageProcessor processor = (ImageProcessor) Registry.getProcessor(sourceId);
			if (processor == null) {
				log.debug("Processor not found for: {}", sourceId);
				processor = new ImageProcessor(src);
				processor.setId(sourceId);
				// feed is never null here; it came from the registry or was just built, even if
				// its init failed.
				processor.setDir(feed.getGrabber().getDir());
				processor.setScope(streamsScope);
				Registry.register(sourceId, processor);
				// start the processor
				executor.execute(processor);
			}
		} else {
			// Unknown types get neither a feed nor a processor, only an error message to clients.
			log.warn("Source type is unrecognized: {}", src);
			Application.sendError("source.type.unknown", new Object[] { src.getUrl() });
		}
	}

	/**
	 * Return current list of sources.
	 * 
	 * @param nill Null entry
	 * @return Source list
	 */
	public ArrayCollection<Source> getSources(Object nill) {
		return getSources();
	}

	/**
	 * Return current list of sources.
	 * 
	 * @return Source list
	 */
	public ArrayCollection<Source> getSources() {
		// A fresh collection each call; image sources come first, then RTSP sources.
		ArrayCollection<Source> sourceList = new ArrayCollection<Source>();
		Configuration config = (Configuration) Application.getBean("configuration");
		sourceList.addAll(config.getSourcesList());
		config = (Configuration) Application.getBean("configuration-rtsp");
		sourceList.addAll(config.getSourcesList());
		return sourceList;
	}

	/**
	 * Get a source by id. Creates and returns a source when passed in.
	 * 
	 * @param source Source
	 * @return Source id
	 */
	public String getSource(Source source) {
		log.debug("Get source: {}", source);
		String sourceId = null;
		// A null source yields null and changes nothing.
		if (source != null) {
			sourceId = source.getId();
			Processor proc = Registry.getProcessor(sourceId);
			if (proc == null) {
				log.debug("Processor not found for: {}", sourceId);
				// Errors are suppressed, so asking for an already listed source stays silent.
				addToSourcesList(source, sourceId, false);
				// create the processor for this source
				createProcessor(source);
			} else {
				log.debug("Processor found for: {}", sourceId);
			}
		}
		return sourceId;
	}

	/**
	 * Adds a source to the sources list and starts its processor.
	 * 
	 * @param source Source
	 * @return Source id
	 */
	public String addSource(Source source) {
		String sourceId = source.getId();
		// add to sources list
		addToSourcesList(source, sourceId, true);
		// start processing if not already
		Processor proc = Registry.getProcessor(sourceId);
		if (proc == null) {
			// if not set live, set live
			if (!source.isLive()) {
				source.setLive(true);
			}
			// add and start a streaming processor
			createProcessor(source);
		}
		return sourceId;
	}

	/**
	 * Removes a source from the sources list and its processor also.
	 * 
	 * @param source Source
	 */
	public void removeSource(Source source) {
		// Null is ignored. List removal depends on Source equality.
		if (source == null) {
			return;
		}
		String sourceId = source.getId();
		// remove from sources list
		if (source.isHTTP()) {
			Configuration config = (Configuration) Application.getBean("configuration");
			Set<Source> list = config.getSourcesList();
			if (list.contains(source)) {
				list.remove(source);
			}
		} else if (source.isRTSP()) {
			Configuration config = (Configuration) Application.getBean("configuration-rtsp");
			Set<Source> list = config.getSourcesList();
			if (list.contains(source)) {
				list.remove(source);
			}
		} else {
			log.warn("Source type is unrecognized: {}", source);
			Application.sendError("source.type.unknown", new Object[] { source.getUrl() });
		}
		// remove from processing
		Processor proc = Registry.getProcessor(sourceId);
		if (proc != null) {
			proc.shutdown();
		}
	}

	/**
	 * Stops a source's processor.
	 * 
	 * @param source Source
	 */
	public void stopSource(Source source) {
		// The source must not be null.
		String sourceId = source.getId();
		log.debug("Stopping source {}", source);
		// remove from processing
		Processor proc = Registry.getProcessor(sourceId);
		if (proc != null) {
			proc.shutdown();
		}
	}

	/**
	 * Stops the feed that is referenced by the current source.
	 * 
	 * @param source Source
	 */
	public void stopFeed(Source source) {
		// Processors are shut down before their shared feed, so none keeps reading from a stopped
		// feed.
		String feedId = source.getFeedId();
		Feed feed = null;
		if (source.isHTTP()) {
			Configuration config = (Configuration) Application.getBean("configuration");
			Set<Source> list = config.getSourcesList();
			for (Source s : list) {
				if (feedId.equals(s.getFeedId())) {
					list.remove(s);
					Processor proc = Registry.getProcessor(s.getId());
					if (proc != null) {
						proc.shutdown();
					}
				}
			}
			feed = Registry.getImageFeed(feedId);
		} else if (source.isRTSP()) {
			Configuration config = (Configuration) Application.getBean("configuration-rtsp");
			Set<Source> list = config.getSourcesList();
			for (Source s : list) {
				if (feedId.equals(s.getFeedId())) {
					list.remove(s);
					Processor proc = Registry.getProcessor(s.getId());
					if (proc != null) {
						proc.shutdown();
					}
				}
			}
			feed = Registry.getRTSPFeed(feedId);
		} else {
			// With an unknown type, a copy of both lists is searched, so the configured lists keep
			// their entries.
			List<Source> all = new ArrayList<Source>();
			Configuration config = (Configuration) Application.getBean("configuration");
			all.addAll(config.getSourcesList());
			config = (Configuration) Application.getBean("configuration-rtsp");
			all.addAll(config.getSourcesList());
			for (Iterator<Source> it = all.iterator(); it.hasNext();) {
				Source s = it.next();
				if (feedId.equals(s.getFeedId())) {
					it.remove();
					Processor proc = Registry.getProcessor(s.getId());
					if (proc != null) {
						proc.shutdown();
					}
				}
			}
			feed = Registry.getFeed(feedId);
		}
		// shutdown any feed
		if (feed != null) {
			feed.shutdown();
		}
	}

	/**
	 * @return the streamScopeName
	 */
	public String getStreamScopeName() {
		return streamScopeName;
	}

	/**
	 * @param streamScopeName the streamScopeName to set
	 */
	public void setStreamScopeName(String streamScopeName) {
		// The field is static, so this affects every instance; it must be set before init to
		// change the scope used.
		SourceService.streamScopeName = streamScopeName;
	}

	/**
	 * @return the useJavaResize
	 */
	public static boolean isUseJavaResize() {
		return useJavaResize;
	}

	/**
	 * @param useJavaResize the useJavaResize to set
	 */
	public void setUseJavaResize(boolean useJavaResize) {
		// Static so it can be read without a service instance.
		SourceService.useJavaResize = useJavaResize;
	}

	/**
	 * sourceId is used only in the error message. Membership is decided by Source equality.
	 */
	private void addToSourcesList(Source source, String sourceId, boolean sendErrors) {
		if (source.isHTTP()) {
			Configuration config = (Configuration) Application.getBean("configuration");
			Set<Source> list = config.getSourcesList();
			if (!list.contains(source)) {
				list.add(source);
			} else {
				log.warn("Source already exists: {}", source);
				if (sendErrors) {
					Application.sendError("source.exists", new Object[] { sourceId });
				}
			}
		} else if (source.isRTSP()) {
			Configuration config = (Configuration) Application.getBean("configuration-rtsp");
			Set<Source> list = config.getSourcesList();
			if (!list.contains(source)) {
				list.add(source);
			} else {
				log.warn("Source already exists: {}", source);
				if (sendErrors) {
					Application.sendError("source.exists", new Object[] { sourceId });
				}
			}
		} else {
			// source is of unknown type, cant add it
			log.warn("Source type is unrecognized: {}", source);
			if (sendErrors) {
				Application.sendError("source.type.unknown", new Object[] { source.getUrl() });
			}
		}
	}

	/**
	 * Destruction callback.
	 */
	public void destroy() throws Exception {
		log.info("Destroying");
		try {
			// New tasks are refused; running ones get up to 3 seconds, then are interrupted.
			executor.shutdown();
			// wait 3 seconds for all the tasks to finish
			executor.awaitTermination(3L, TimeUnit.SECONDS);
			executor.shutdownNow();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Worker class used for initializing preconfigured image sources.
	 */
	private final class PreconfiguredImageSourceWorker implements Runnable {

		/**
		 * Image sources start only when a scheduling service is available; otherwise none are
		 * created.
		 */
		public void run() {
			ISchedulingService schedulingService = Application.getSchedulingService();
			if (schedulingService != null) {
				List<String> jobNameList = schedulingService.getScheduledJobNames();
				log.debug("Jobs: {}", jobNameList);
				// create sources from configuration		
				Configuration config = (Configuration) Application.getBean("configuration");
				createImageProcessors(config.getSourcesList());
			}
		}
	};

	/**
	 * Worker class used for initializing preconfigured rtsp sources.
	 */
	private final class PreconfiguredRTSPSourceWorker implements Runnable {

		public void run() {
			Configuration config = (Configuration) Application.getBean("configuration-rtsp");
			createRTSPProcessors(config.getSourcesList());
		}
	};

}
