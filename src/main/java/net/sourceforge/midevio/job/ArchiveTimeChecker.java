package net.sourceforge.midevio.job;

import java.io.File;

import net.sourceforge.midevio.Application;
import net.sourceforge.midevio.Registry;
import net.sourceforge.midevio.process.Processor;
import net.sourceforge.midevio.service.ArchiveService;
import net.sourceforge.midevio.vo.Archive;
import net.sourceforge.midevio.vo.Source;

import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.scheduling.IScheduledJob;
import org.red5.server.api.scheduling.ISchedulingService;
import org.slf4j.Logger;

/**
 * Scheduled time check for archive segment. This handles tearing down the archive at the appropriate date and time
 */
public class ArchiveTimeChecker implements IScheduledJob {

	private static Logger log = Red5LoggerFactory.getLogger(ArchiveTimeChecker.class, "imux");

	/**
	 * Job name stored in app context
	 */
	private String name;

	/**
	 * Archive being checked
	 */
	private Archive archive;

	/**
	 * Whether or not the archive started
	 */
	public boolean started;

	/**
	 * The end timestamp for this job
	 */
	public long endTimeStamp;

	/**
	 * Processor
	 */
	private Processor processor;

	/**
	 * Full path to the archive file
	 */
	private String archiveFilePath;

	/**
	 * Create job with given archive object
	 *  
	 * @param archive
	 */
	public ArchiveTimeChecker(Archive archive) {
		this.archive = archive;
		// The end time is read once here, so later changes to the archive's end time are not seen.
		// Changing endTimeStamp directly does take effect on the next tick.
		endTimeStamp = archive.getEndTime();
	}

	/**
	 * Called by the scheduler each period
	 * 
	 * @param scheduler	scheduling service
	 */
	public void execute(ISchedulingService scheduler) {
		log.trace("Checking archive time: {}", archive);

		// is the recording started?
		if (!started) {
			ArchiveService archiveService = (ArchiveService) Application.getBean("archive.service");
			if (archiveService != null) {
				// get feed
				Source feed = archive.getSource();
				// get processor id for this archiver
				String processorId = feed.getFeedId() + "_" + archive.getFileName();
				// scan for matching processor
				processor = Registry.getProcessor(processorId);
				// The processor id is the feed id, an underscore and the file name, for example
				// "7_clip". StreamReaper splits on "_" to get the feed folder back.
				if (processor == null) {
					// start this processor / archiver
					archiveService.createProcessor(archive);
					// check again
					processor = Registry.getProcessor(processorId);
					if (processor == null) {
						log.debug("No processor was found, we will try again");
						// snooze a bit given the current tick
						try {
							// This blocks the scheduler thread for one second. An interrupt is
							// swallowed and the third lookup runs anyway.
							Thread.sleep(1000);
						} catch (Exception e) {
						}
						// try checking again
						processor = Registry.getProcessor(processorId);
					}
					// mark as started either way to try and avoid loop
					started = true;
					// register to allow shutdowns from the user interface
					Registry.register(processorId, this);
				} else {
					// The existing processor belongs to another job, so only this job is dropped.
					processor = null;
					shutdown();
					log.warn("Processor already exists for {}", archive);
				}
			}
		}

		// get current time
		long now = System.currentTimeMillis();
		// check for end time reached
		log.trace("End time check - now: {} end: {} will end: {}", new Object[] {now, endTimeStamp, (endTimeStamp <= now)});
		// Compared against wall-clock milliseconds. An end time already in the past shuts down on
		// the first tick, right after the processor is created.
		if (endTimeStamp <= now) {
			log.debug("Archive end time reached or exceeded");
			shutdown();
		} else {
			// if the file path is null, create it
			if (archiveFilePath == null) {
				// get file name and see if its exceeded
				StringBuilder fileBuf = new StringBuilder(ArchiveService.getArchiveRootPath());
				// The path is root, feed id, '/', feed id, '_', file name and ".flv". For example
				// feed 7 and file "clip" give root + "7/7_clip.flv". The root must already end
				// with a separator.
				fileBuf.append(archive.getSource().getFeedId());
				fileBuf.append('/');
				fileBuf.append(archive.getSource().getFeedId());
				fileBuf.append('_');
				fileBuf.append(archive.getFileName());
				fileBuf.append(".flv");
				// set archive file path
				archiveFilePath = fileBuf.toString();
			}
			log.debug("File path: {}", archiveFilePath);
			// create reference and check for existence of file
			File liveFile = null;
			liveFile = new File(archiveFilePath);
			// A missing file is expected before the first write and is not treated as an error.
			if (liveFile.exists()) {
				// get the file length
				long fileSize = liveFile.length();
				log.debug("File length: {}", fileSize);
				if ((fileSize > ArchiveService.getMaximumSize())) {
					// kill the processor immediately
					log.info("Archive {} has exceeded the maximum file size allowed", liveFile.getName());
					shutdown();
				}
			} else {
				log.debug("File reference could not be created for {} (may not have been created yet)", archiveFilePath);
			}
			// null out
			liveFile = null;
		}
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Stops the current job and removes it.
	 */	
	public void shutdown() {
		log.debug("Shutting down");
		// The job is removed by name, so setName must have been called with the scheduler's job
		// name beforehand.
		Application.getSchedulingService().removeScheduledJob(name);
		Registry.unregister(this);
		if (processor != null) {
			// shutdown the processor
			processor.shutdown();
		}
	}	

	/** {@inheritDoc} */
    @Override
    public int hashCode() {
    	final int prime = 31;
    	int result = 1;
    	// Equality uses the archive and the name, so two checkers for the same archive under
    	// different job names are distinct.
    	result = prime * result + ((archive == null) ? 0 : archive.hashCode());
    	result = prime * result + ((name == null) ? 0 : name.hashCode());
    	return result;
    }

	/** {@inheritDoc} */
    @Override
    public boolean equals(Object obj) {
    	if (this == obj)
    		return true;
    	if (obj == null)
    		return false;
    	if (getClass() != obj.getClass())
    		return false;
    	ArchiveTimeChecker other = (ArchiveTimeChecker) obj;
    	if (archive == null) {
    		if (other.archive != null)
    			return false;
    	} else if (!archive.equals(other.archive))
    		return false;
    	if (name == null) {
    		if (other.name != null)
    			return false;
    	} else if (!name.equals(other.name))
    		return false;
    	return true;
    }
	
}
