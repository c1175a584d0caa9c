package net.sourceforge.midevio.job;

import java.io.File;
import java.util.Collection;

import net.sourceforge.midevio.Registry;
import net.sourceforge.midevio.process.Processor;
import net.sourceforge.midevio.service.ArchiveService;
import net.sourceforge.midevio.xuggler.BroadcastStream;

import org.apache.commons.lang.StringUtils;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.scheduling.IScheduledJob;
import org.red5.server.api.scheduling.ISchedulingService;
import org.red5.server.util.PropertyConverter;
import org.slf4j.Logger;

/**
 * Scheduled check for streams. This handles tearing down the stream if it is unused.
 */
public class StreamReaper implements IScheduledJob {

	private static Logger log = Red5LoggerFactory.getLogger(StreamReaper.class, "imux");

	/**
	 * Check interval in milliseconds
	 */
	private static int INTERVAL = 300000;	
	
	/**
	 * Job name stored in app context
	 */
	private String name;

	/**
	 * Flag indicating whether or not this job is currently running
	 */
	private static volatile boolean running;
	
	/**
	 * Called by the scheduler each period
	 * 
	 * @param scheduler	scheduling service
	 */
	public void execute(ISchedulingService scheduler) {
		log.trace("Execute");
		
		try {
    		// find out if we're already running
    		if (!running) {
    			log.trace("Run");
    			// we need to be atomic"ish = note: might want to add a lock
    			running = true;
    			Collection<Processor> procs = Registry.getProcessors();
    			BroadcastStream stream = null;
    			for (Processor proc : procs) {
    				// get broadcast stream for the processor
    				int count = 0;
    				stream = proc.getBroadcastStream();
    				if (stream != null) {
    					// grab the consumer count
    					count = stream.getConsumerCount();
    					log.debug("Stream: {} has {} consumers", stream.getPublishedName(), count);
    				} else {
    					log.debug("Processor does not have a stream associated");
    				}
    				// if it is not an archive job and there are no consumers, remove stream
    				if (!proc.isArchive() && count < 1) {
        				// kill the processor
        				proc.shutdown();
    				}
    				if (proc.isArchive()) {
    					// get feed
    					String[] parts = proc.getId().split("_");
    					// get file name and see if its exceeded
    					StringBuilder fileBuf = new StringBuilder(ArchiveService.getArchiveRootPath());
    					fileBuf.append(parts[0]);
    					fileBuf.append('/');
    					fileBuf.append(proc.getId());
    					fileBuf.append(".flv");
    					// set archive file path
    					String archiveFilePath = fileBuf.toString();
    					log.debug("File path: {}", archiveFilePath);
    					// create reference and check for existence of file
    					File liveFile = null;
    					liveFile = new File(archiveFilePath);
    					if (liveFile.exists()) {
    						// get the file length
    						long fileSize = liveFile.length();
    						log.debug("File length: {}", fileSize);
    						if ((fileSize > ArchiveService.getMaximumSize())) {
    	        				// kill the processor immediately
    	        				log.info("Archive {} has exceeded the maximum file size allowed", liveFile.getName());
    	        				proc.shutdown();
    	        			}
    					} else {
    						log.debug("File reference could not be created for {} (may not have been created yet)", archiveFilePath);
    					}
    					// null out
    					liveFile = null;
    				}
    			}
    		} else {
    			log.trace("Already running");
    		}			
		} catch (Exception e) {
			log.warn("Reaper error", e);
		} finally {
			// if we got "stuck" just reset after execute runs again
			running = false;
		}
		
	}	

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the interval
	 */
	public static int getInterval() {
		return INTERVAL;
	}

	/**
	 * @param interval the interval in milliseconds, or as a time string
	 */
	public void setInterval(String interval) {
		// convert to int or seconds
		if (StringUtils.isNumeric(interval)) {
			// A string of digits only is taken as milliseconds, for example "300000" is five
			// minutes. A digit string beyond int range throws NumberFormatException. Anything else
			// is converted as seconds and multiplied by 1000.
			INTERVAL = Integer.valueOf(interval);
		} else {
			// use the red5 convert, which we have used for the other node settings
			INTERVAL = PropertyConverter.convertStringToTimeSeconds(interval) * 1000;
		}
	}
	
}
