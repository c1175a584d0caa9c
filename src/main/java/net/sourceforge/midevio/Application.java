package net.sourceforge.midevio;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.midevio.job.StreamReaper;
import net.sourceforge.midevio.process.Processor;
import net.sourceforge.midevio.service.ArchiveService;
import net.sourceforge.midevio.service.SourceService;

import org.red5.logging.Red5LoggerFactory;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.IConnection;
import org.red5.server.api.IScope;
import org.red5.server.api.Red5;
import org.red5.server.api.scheduling.ISchedulingService;
import org.red5.server.api.service.IServiceCapableConnection;
import org.slf4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * The webapp's handler: starts the archive and source services and the stream reaper.
 */
public class Application extends MultiThreadedApplicationAdapter implements ApplicationContextAware {

	private static Logger log = Red5LoggerFactory.getLogger(Application.class, "imux");

	// the webapp's context, its parent holds the host's beans
	private static ApplicationContext applicationContext;

	// stream reaper job name
	private String reaperJobName;

	@Override
	public boolean appStart(IScope app) {
		log.info("Application start: {}", app.getName());
		// the archive root is set first, feeds and grabbers build their folders on it
		((ArchiveService) getBean("archive.service")).init(app);
		((SourceService) getBean("source.service")).init(app);
		StreamReaper reaper = (StreamReaper) getBean("streamReaper");
		reaperJobName = getSchedulingService().addScheduledJob(StreamReaper.getInterval(), reaper);
		reaper.setName(reaperJobName);
		return super.appStart(app);
	}

	@Override
	public void appStop(IScope app) {
		log.info("Application stop: {}", app.getName());
		getSchedulingService().removeScheduledJob(reaperJobName);
		super.appStop(app);
	}

	/**
	 * Returns the names of the live streams in use.
	 * 
	 * @return stream names
	 */
	public List<String> getLiveStreams() {
		List<String> streams = new ArrayList<String>();
		for (Processor proc : Registry.getProcessors()) {
			if (proc.isLive()) {
				streams.add(proc.getId());
			}
		}
		return streams;
	}

	/**
	 * Returns a bean of the webapp's context or of the host's parent context.
	 * 
	 * @param name bean name
	 * @return bean or null if there is none
	 */
	public static Object getBean(String name) {
		if (applicationContext != null && applicationContext.containsBean(name)) {
			return applicationContext.getBean(name);
		}
		return null;
	}

	public static ISchedulingService getSchedulingService() {
		return (ISchedulingService) getBean("schedulingService");
	}

	/**
	 * Tells the client whose call is running about an error; without a client it is only logged.
	 * 
	 * @param key error key
	 * @param params error parameters
	 */
	public static void sendError(String key, Object[] params) {
		log.warn("Error: {}", key);
		IConnection conn = Red5.getConnectionLocal();
		if (conn instanceof IServiceCapableConnection) {
			((IServiceCapableConnection) conn).invoke("onError", new Object[] { key, params });
		}
	}

	@Override
	public void setApplicationContext(ApplicationContext context) {
		applicationContext = context;
	}

}
