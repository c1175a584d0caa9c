package net.sourceforge.midevio.service;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.sourceforge.midevio.Application;
import net.sourceforge.midevio.Registry;
import net.sourceforge.midevio.feed.ImageFeed;
import net.sourceforge.midevio.feed.RTSPFeed;
import net.sourceforge.midevio.job.ArchiveTimeChecker;
import net.sourceforge.midevio.process.ImageProcessor;
import net.sourceforge.midevio.process.Processor;
import net.sourceforge.midevio.process.RTSPProcessor;
import net.sourceforge.midevio.vo.Archive;
import net.sourceforge.midevio.vo.Source;

import org.apache.commons.lang.StringUtils;
import org.red5.compatibility.flex.messaging.io.ArrayCollection;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.IConnection;
import org.red5.server.api.IScope;
import org.red5.server.api.Red5;
import org.red5.server.api.ScopeUtils;
import org.red5.server.api.scheduling.ISchedulingService;
import org.red5.server.util.FileUtil;
import org.red5.server.util.PropertyConverter;
import org.slf4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.core.io.Resource;

/**
 * Archive operations
 */
public class ArchiveService implements DisposableBean {

	/**
	 * All settings and the thread pool are static, so the instance setters change them for every
	 * ArchiveService and for every caller of the static getters.
	 */
	private static Logger log = Red5LoggerFactory.getLogger(ArchiveService.class, "imux");

	/** Delay to check for start of/end of captures in miliseconds; default is 5 minutes. */
	private static int CHECK_INTERVAL = 60 * 5 * 1000;

	/** Max length of an individual archive in miliseconds. Default is 4 hrs in ms. */
	private static long MAX_DURATION = 4 * 60 * 60 * 1000L;

	/** Maximum allowable file size. */
	private static long MAX_FILE_SIZE = 300L;

	/** Pool of threads to handle file processing. */
	private static ExecutorService executor;

	/** Name of scope containing archived streams. */
	private static String archiveScopeName = "streams";

	/** Path to files archives. */
	private static String archiveRootPath;

	/**
	 * Initialize it
	 */
	public void init(IScope scope) {
		StringBuilder sb = new StringBuilder();
		// A name starting with file: is taken verbatim as the root path. Otherwise the root is
		// <red5.webapp.root>/<app>/<archiveScopeName>/, e.g. /srv/webapps, imux and streams give
		// /srv/webapps/imux/streams/.
		if (!archiveScopeName.startsWith("file:")) {
			String appName = "imux";
			//find the scope if it is not already the app scope
			if (!ScopeUtils.isApp(scope)) {
		        scope = ScopeUtils.findApplication(scope);
			}
			appName = scope.getName();
			log.debug("Application name (from scope): {}", appName);
			sb.append(System.getProperty("red5.webapp.root"));
			if (sb.charAt(sb.length() - 1) != '/') {
				sb.append('/');
			}
	        sb.append(appName);
	        sb.append('/');
	        sb.append(archiveScopeName);
	        sb.append('/');
		} else {
			// This is used as given, with no trailing separator added. removeArchive appends the
			// feed id directly to the root, so such a value must end with one.
			sb.append(archiveScopeName);
		}
        archiveRootPath = sb.toString();
        log.debug("Archive directory: {}", archiveRootPath);
        File tmp = new File(archiveRootPath);
        // A failed directory creation is only logged; init still completes.
        if (!tmp.exists()) {
        	try {
        		FileUtil.makeDirectory(archiveRootPath, true);
			} catch (Exception ex) {
				log.error("Error creating directory", ex);
			}
        }
		//create a thread pool for handling any processing
        executor = Executors.newCachedThreadPool();
	}

	/**
	 * Adds an archive to be scheduled
	 *
	 * @param archive
	 * @return processId
	 */
	public String addArchive(Archive archive) {
		log.debug("Add {}", archive);
		if (log.isTraceEnabled()) {
			Calendar calStart = GregorianCalendar.getInstance();
			calStart.clear();
			calStart.setTimeInMillis(archive.getStartTime());
			Calendar calEnd = GregorianCalendar.getInstance();
			calEnd.clear();
			calEnd.setTimeInMillis(archive.getEndTime());
			log.trace("Archive start: {} end: {}", calStart.getTime(), calEnd.getTime());
		}
		//schedule a time checker that will start the archive when it is time
		String sourceId = null;
		//the source service is required for creating processors
		SourceService sourceService = (SourceService) Application.getBean("source.service");
		// Any branch that schedules no job leaves sourceId null, and that is what the caller gets
		// back.
		if (sourceService != null) {
			String jobName = null;
			//calculate duration for length validation
			long duration = archive.getEndTime() - archive.getStartTime();
			log.debug("Duration: {} ms", duration);
			// An end before the start gives a negative duration, which is invalid too.
			boolean validDuration = duration >= 0 && duration <= MAX_DURATION;
			//check length against maximum
			if (validDuration) {
				ArchiveTimeChecker timeChecker = new ArchiveTimeChecker(archive);
				//create job for this
				ISchedulingService scheduler = Application.getSchedulingService();
				//TODO send out date formatted times in the messages
				//determine the delay / interval
				int delay = (int) (archive.getStartTime() - System.currentTimeMillis());
				// delay is the start minus now, cast to int. A start more than about 24.8 days
				// ahead (over Integer.MAX_VALUE ms) wraps around.
				log.debug("Time delay: {}", delay);
				//if the start is in the future schedule the job with a CHECK_INTERVAL after the delay
				if (delay > 1) {
					// A future start runs the checker first after the delay and then every
					// CHECK_INTERVAL. A start now or in the past runs it on the plain interval.
					jobName = scheduler.addScheduledJobAfterDelay(CHECK_INTERVAL, timeChecker, delay);
					// The returned id is feedId_fileName, e.g. cam1 and morning.flv give
					// cam1_morning.flv, the same form createProcessor uses as the process id.
					timeChecker.setName(jobName);
					//generate the process id (source id)
					sourceId = archive.getSource().getFeedId() + "_" + archive.getFileName();
				} else if (delay < 1) {
					//register this time checker and make it executable every CHECK_INTERVAL
					jobName = scheduler.addScheduledJob(CHECK_INTERVAL, timeChecker);
					timeChecker.setName(jobName);
					//generate the process id (source id)
					sourceId = archive.getSource().getFeedId() + "_" + archive.getFileName();
				} else {
					// This is reached only when delay is exactly 1 ms; no job is scheduled.
					log.warn("Invalid start time for {}", archive);
					//sendError to client
					Application.sendError("archive.start.time.invalid", null);
				}
			} else {
				log.warn("Invalid duration for {}", archive);
				//sendError to client
				Application.sendError("archive.duration.invalid", new Object[]{duration, MAX_DURATION});				
			}
		} else {
			log.warn("Source service not found, processors cannot be created");
			//sendError to client
			Application.sendError("archive.create.failed", null);
		}
		//return the process id 
		return sourceId;
	}
	
	/**
	 * Removes the named archive file
	 * 
	 * @param archive
	 */
	public void removeArchive(Archive archive) {
		//shutdown and remove procs
		stopArchive(archive);
		// The archive is stopped before its file is deleted. The file path is
		// <root><feedId>/<fileName>.
		String feedId = archive.getSource().getFeedId();
		String fileName = archive.getFileName();
		//build the path
		StringBuilder sb = new StringBuilder(archiveRootPath);
		sb.append(feedId);
		//finally load the archive into a file and delete it
    	File tmp = new File(sb.toString(), fileName);
    	// The containment check comes first. A feed id or file name that resolves outside the
    	// root, e.g. through .., is reported as not found and nothing is deleted. A file that
    	// cannot be deleted now is marked for deletion at JVM exit.
    	if (isInArchiveRoot(tmp) && tmp.exists()) {
        	if (!tmp.delete()) {
        		log.warn("Archive delete failed for {}, setting delete for exit", fileName);
            	tmp.deleteOnExit();
        	}
    	} else {
    		log.warn("Archive {} was not found", fileName);
    		Application.sendError("archive.not.found", new Object[]{fileName});
    	}
    	tmp = null;
	}
	
	/**
	 * Removes the named archive file
	 * 
	 * @param fileName
	 */
	public void removeArchive(String fileName) {
		//shutdown and remove procs
		stopArchive(fileName);
		//build the path
		String[] parts = fileName.split("_");
		// The feed id is the text before the first '_': cam1_morning.flv gives cam1. A name
		// without '_' is used whole as the feed directory.
		String feedId = parts[0]; 
		StringBuilder sb = new StringBuilder(archiveRootPath);
		sb.append(feedId);
		//build the path to the archive file
    	File tmp = new File(sb.toString(), fileName);
    	if (isInArchiveRoot(tmp) && tmp.exists()) {
        	if (!tmp.delete()) {
        		log.warn("Archive delete failed for {}, setting delete for exit", fileName);
            	tmp.deleteOnExit();
        	}
    	} else {
    		log.warn("Archive {} was not found", fileName);
    		Application.sendError("archive.not.found", new Object[]{fileName});
    	}
    	tmp = null;
	}
	
	/**
	 * Stops the named archive file
	 * 
	 * @param archive
	 */
	public void stopArchive(Archive archive) {
		// The lookup is keyed by the feedId_fileName process id, as addArchive returns it.
		stopArchive(archive.getSource().getFeedId() + "_" + archive.getFileName());
	}
	
	/**
	 * Stops the named archive file
	 * @param archiveProcessId	ProcesessId stored in the checker for easy lookup
	 */
	public void stopArchive(String archiveProcessId) {
		String id = archiveProcessId;
		//trim the extn if passed, unless it is part of a registered process id
		if (archiveProcessId.endsWith(".flv") && Registry.getArchiveTimeChecker(archiveProcessId) == null) {
			// The id is cut at the first .flv: cam1_morning.flv becomes cam1_morning, and
			// a.flv.flv becomes a.
			id = archiveProcessId.substring(0, archiveProcessId.indexOf(".flv"));
		}
		// The checker is shut down before the processor, and each step is skipped when nothing is
		// registered under the id.
		ArchiveTimeChecker checker = Registry.getArchiveTimeChecker(id);
		if (checker != null) {
			//stop the job via the checker
			checker.shutdown();
		}
		//shut down any registered processor
		Processor proc = Registry.getProcessor(id);
		if (proc != null) {
			//TODO "background" the processor in the event the client wants to restart its processing
			//if we are recording the stream will be in the shutdown process
			proc.shutdown();
		}
	}	
	
	/**
	 * Gets filenames for archives available for any feedId. This is a flex compatible version of
	 * this method so that they may be passed to a flex client for use in populating the archive 
	 * combo box.
	 *  
	 * @return ArrayCollection name of archive file.
	 */
	public ArrayCollection<String> getArchives(Object nill) {
		// The argument is ignored; this overload only lets Flex callers pass one.
		return getArchives();
	}
	
	/**
	 * Gets filenames for archives available for any feedId.
	 * 
	 * @return List name of archive file.
	 */
	public ArrayCollection<String> getArchives() {
		// Red5.getConnectionLocal is bound to the thread, so this must be called on a thread
		// handling a client call.
		ArrayCollection<String> archives = new ArrayCollection<String>();
		//get the current http connection
		IConnection conn = Red5.getConnectionLocal();
		//get the scope for this connection
		IScope scope = conn.getScope();
		log.debug("Scope: {}", scope);
		//if this isnt the apps scope, get to it
		if (ScopeUtils.isApp(scope)) {
			log.debug("Scope at init is Application scope");
		} else {
			//find the app scope
			scope = ScopeUtils.findApplication(scope);
		}
		//resolve the scope by name
		IScope streamsScope = ScopeUtils.resolveScope(scope, archiveScopeName);   
		//if the resolved scope is null, create it
		if (streamsScope == null) {
			//create the scope
			if (scope.createChildScope(archiveScopeName)) {
				//reset the archiveScope (now archives)
				streamsScope = ScopeUtils.resolveScope(scope, archiveScopeName);
			}
		}
		// A missing streams scope is created once. If creation fails, the client gets
		// archives.scope.not.found and an empty list.
		if (streamsScope != null) {
			//to avoid nulls create empty 
			Resource[] feedDirs = new Resource[0];
			try {
				feedDirs = streamsScope.getResources("**");
			} catch (Exception ex) {
				log.warn("Error getting resource directories", ex);
			}
			log.debug("{} resources in {}", feedDirs.length, streamsScope);
			for (Resource res : feedDirs) {
				log.trace("Resource {}", res);
				if (res.isReadable()) {
					File file = null;
					try {
						file = res.getFile();
					} catch (Exception ex) {
						log.warn("Error getting resource file", ex);
						//skip this resource, the file is needed below
						file = null;
						continue;
					}
					// Only readable directories count as feed directories, and a name without a
					// leading '/' is used whole as the feed id.
					if (file.isDirectory()) {
						String tmp = file.getName();
						log.trace("Directory: {}", tmp);
						String feedId = null;
						if (tmp.startsWith("/")) {
							feedId = tmp.substring(tmp.lastIndexOf('/'), tmp.indexOf('_'));
						} else {
							feedId = tmp;
						}
						log.debug("Feed id: {}", feedId);
						if (res.exists()) {
							IScope feedScope = ScopeUtils.resolveScope(streamsScope, feedId);
							// A feed directory without a scope gets one created here, so listing
							// also creates scopes.
							if (feedScope == null) {
								//create the scope
								if (streamsScope.createChildScope(feedId)) {
									log.debug("Feed scope {} created", feedId);
									//re-get the feed scope
									feedScope = streamsScope.getScope(feedId);
								} else {
									log.warn("Feed scope was not created");
								}
							}
							//if newly created scope or that of an existing feed / archive scope
							if (feedScope != null) {
								Resource[] files;
								try {
									files = feedScope.getResources("*.flv");
									if (files != null) {
										log.debug("{} archive flvs found", files.length);
										for (Resource flv : files) {
											// Only bare file names are collected, so the same name
											// in two feed directories appears twice.
											archives.add(flv.getFilename());
										}
									} else {
										log.debug("no archive flvs found");
									}
								} catch (IOException e) {
									log.error("Error getting list of archive files", e);
								}
							} else {
								log.warn("Feed scope was not found");
							}
						}
					}
				}
			}
		} else {
			log.warn("Archives scope was not found");
			Application.sendError("archives.scope.not.found", new Object[]{archiveScopeName});
		}
		return archives;
	}
	
	/**
	 * Gets filenames for archives available for a given source.
	 * 
	 * @return List name of archive file.
	 */
	public ArrayCollection<String> getArchivesForSource(Source source) {
		ArrayCollection<String> archives = new ArrayCollection<String>();
		//get the current http connection
		IConnection conn = Red5.getConnectionLocal();
		//get the scope for this connection
		IScope scope = conn.getScope();
		log.debug("Scope: {}", scope);
		//if this isnt the apps scope, get to it
		if (ScopeUtils.isApp(scope)) {
			log.debug("Scope at init is Application scope");
		} else {
			//find the app scope
			scope = ScopeUtils.findApplication(scope);
		}
		//resolve the scope by name
		IScope streamsScope = ScopeUtils.resolveScope(scope, archiveScopeName);   
		//if the resolved scope is null, create it
		if (streamsScope == null) {
			//create the scope
			if (scope.createChildScope(archiveScopeName)) {
				//reset the archiveScope (now archives)
				streamsScope = ScopeUtils.resolveScope(scope, archiveScopeName);
			}
		}
		if (streamsScope != null) {
			IScope archiveScope = null;
			String feedId = source.getFeedId();
			Resource res = streamsScope.getResource(feedId);
			log.debug("Resource {}", res);
			if (res.exists()) {
				//resolve the feed scope
				archiveScope = ScopeUtils.resolveScope(streamsScope, feedId);
				if (archiveScope == null) {
					//create the scope
					if (streamsScope.createChildScope(feedId)) {
						log.debug("Archive scope {} created", feedId);
						//re-get the feed scope
						archiveScope = streamsScope.getScope(feedId);
					} else {
						log.warn("Archive scope was not created");
					}
				}
			} else {
				log.debug("No archives directory found for: {}", feedId);
			}
			//if newly created scope or that of an existing feed / archive scope
			if (archiveScope != null) {
				try {
					Resource[] files = archiveScope.getResources("*.flv");
					// A null listing sends archives.not.found, while an empty one returns an empty
					// list with no error.
					if (files != null) {
						log.debug("{} archive flvs found", files.length);
						for (Resource flv : files) {
							archives.add(flv.getFilename());
						}
					} else {
						log.debug("No archives found for: {}", source);
						Application.sendError("archives.not.found", new Object[]{feedId});
					}
				} catch (IOException e) {
					log.error("Error getting list of archive files", e);
				}
			} else {
				log.warn("Archive scope was not found");
				Application.sendError("archive.scope.not.found", new Object[]{feedId});
			}
		} else {
			log.warn("Archives scope was not found");
			Application.sendError("archives.scope.not.found", new Object[]{archiveScopeName});
		}
		return archives;
	}
	
	/**
	 * Create processor instance
	 *
	 * @param archive
	 */
	public void createProcessor(Archive archive) {
		// Forcing archive on and live off makes the processor set up only file output.
		Source src = archive.getSource();
		//force these two
		if (!src.isArchive()) {
			src.setArchive(true);
		}
		src.setLive(false);
		//set up process id
		String feedId = src.getFeedId();
		// The process id feedId_fileName must match the id addArchive returns for the same
		// archive. A source that is neither RTSP nor HTTP gets nothing created.
		String processId = feedId + "_" + archive.getFileName();
		//check the config type
		if (src.isRTSP()) {
			//get feed
			RTSPFeed feed = Registry.getRTSPFeed(feedId);
			// One feed per feedId is shared by every processor of that feed; only the processor is
			// per archive.
			log.debug("feedId: {}", feedId);
			//if it doesnt exist create
			if (feed == null) {
				feed = new RTSPFeed();
				feed.setId(feedId);
				//transfer props
				feed.setUrl(src.getUrl());
				feed.init();
				Registry.register(feedId, feed);
				//add feed to pool
				executor.execute(feed);
			}
			//see if we have a processor with processId
			RTSPProcessor processor = (RTSPProcessor) Registry.getProcessor(processId);
			if (processor == null) {
				//create one any transfer props
				processor = new RTSPProcessor(src);
				processor.setId(processId);
				processor.setOutFileName(archive.getFileName());
				Registry.register(processId, processor);
				//add processor to pool
				executor.execute(processor);
			}
		} else if (src.isHTTP()) {
			//get image feed
			ImageFeed feed = Registry.getImageFeed(feedId);
			if (feed == null) {
				feed = new ImageFeed();
				feed.setId(feedId);
				feed.setInterval(src.getInterval());
				feed.setUrl(src.getUrl());
				feed.init();
				Registry.register(feedId, feed);
				//add feed to pool
				executor.execute(feed);
			}
			//see if we have a processor with processId
			ImageProcessor processor = (ImageProcessor) Registry.getProcessor(processId);
			//create the processor
			if (processor == null) {
				processor = new ImageProcessor(src);
				processor.setId(processId);
				processor.setDir(feed.getGrabber().getDir());
				processor.setOutFileName(archive.getFileName());
				Registry.register(processId, processor);
				executor.execute(processor);
			}
		}
	}
	
	public String getArchiveScopeName() {
		return archiveScopeName;
	}
	
	public void setArchiveScopeName(String archiveScopeName) {
		// This writes the static field. init reads it only when run, so the archive root path
		// changes only at the next init, while getArchives uses the new name at once.
		ArchiveService.archiveScopeName = archiveScopeName;
	}

	/**
	 * Getter for archive root path.
	 * @return String path to archive directory.
	 */
	public static String getArchiveRootPath() {
		return archiveRootPath;
	}

	/**
	 * Returns true if the given file is located beneath the archive root directory.
	 */
	private static boolean isInArchiveRoot(File file) {
		try {
			// Canonical paths resolve .. and symbolic links. The separator is appended so that a
			// root of /a/streams does not accept /a/streams2/x. Any resolution error counts as
			// outside.
			String base = new File(archiveRootPath).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			log.warn("Error resolving archive path", e);
			return false;
		}
	}

	/**
	 * Setter for check interval
	 * @param checkInterval Interval between checks in ms as string
	 */
	public void setCheckInterval(String checkInterval) {
		// All-digit input is taken as milliseconds; anything else is read as a time in seconds and
		// scaled by 1000. The (int) cast applies before the multiply, so the product is int
		// arithmetic and overflows above 2147483 seconds.
		if (StringUtils.isNumeric(checkInterval)) {
			CHECK_INTERVAL = Integer.valueOf(checkInterval);
		} else {
			CHECK_INTERVAL = (int) PropertyConverter.convertStringToTimeSeconds(checkInterval) * 1000;
		}
		//force to a very large number if set to zero
		if (CHECK_INTERVAL == 0) {
			// Integer.MAX_VALUE ms is about 24.8 days between checks.
			CHECK_INTERVAL = Integer.MAX_VALUE;
		}
		log.debug("Archive check interval set to {} ms", CHECK_INTERVAL);
	}

	/**
	 * Setter for maximum duration
	 * @param maximumDuration
	 */
	public void setMaximumDuration(String maximumDuration) {
		if (StringUtils.isNumeric(maximumDuration)) {
			// Digits are milliseconds. The other form is cast to long before the multiply, so it
			// stays in long arithmetic.
			MAX_DURATION = Long.valueOf(maximumDuration);
		} else {
			MAX_DURATION = (long) PropertyConverter.convertStringToTimeSeconds(maximumDuration) * 1000;
		}
		//force to a very large number if set to zero
		if (MAX_DURATION == 0) {
			// Long.MAX_VALUE lets every duration pass that is not negative.
			MAX_DURATION = Long.MAX_VALUE;
		}		
		log.debug("Archive maximum duration set to {} ms", MAX_DURATION);
	}

	/**
	 * Setter for maximum size
	 * @param maximumSize
	 */
	public void setMaximumSize(String maximumSize) {
		if (StringUtils.isNumeric(maximumSize)) {
			// Digits are taken as bytes; any other input goes through PropertyConverter.
			MAX_FILE_SIZE = Long.valueOf(maximumSize);
		} else {
			MAX_FILE_SIZE = PropertyConverter.convertStringToMemorySizeLong(maximumSize);
		}
		//force to a very large number if set to zero
		if (MAX_FILE_SIZE == 0) {
			MAX_FILE_SIZE = Long.MAX_VALUE;
		}		
		log.debug("Archive maximum file size set to {} bytes", MAX_FILE_SIZE);
	}

	/**
	 * Getter for maximum size
	 * @return maximum file size
	 */
	public static long getMaximumSize() {
		return MAX_FILE_SIZE;
	}

	/**
	 * Cleanup during bean destroy cycle.
	 * 
	 * @throws Exception 
	 */
	public void destroy() throws Exception {
		log.info("Destroying");
		try {
			// shutdown stops new tasks, awaitTermination gives running feeds and processors up to
			// 3 seconds, and then shutdownNow interrupts whatever is left. If the wait itself is
			// interrupted, shutdownNow is never reached.
			executor.shutdown();
			executor.awaitTermination(3, TimeUnit.SECONDS);
			executor.shutdownNow();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}	
	
}
