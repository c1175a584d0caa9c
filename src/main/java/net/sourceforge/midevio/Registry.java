package net.sourceforge.midevio;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.sourceforge.midevio.feed.Feed;
import net.sourceforge.midevio.feed.ImageFeed;
import net.sourceforge.midevio.feed.RTSPFeed;
import net.sourceforge.midevio.job.ArchiveTimeChecker;
import net.sourceforge.midevio.job.ImageGrabber;
import net.sourceforge.midevio.process.Processor;

import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;
import org.springframework.beans.factory.DisposableBean;

public class Registry implements DisposableBean {
	
    private static Logger log = Red5LoggerFactory.getLogger(Registry.class, "imux");
    
    // concurrent map of all currently registered feeds
    private static volatile ConcurrentMap<String, Feed> feeds = new ConcurrentHashMap<String, Feed>();
    
    // concurrent map of all currently registered image grabbers
    private static volatile ConcurrentMap<String, ImageGrabber> grabbers = new ConcurrentHashMap<String, ImageGrabber>();
    
    // concurrent map of all currently registered processors
    private static volatile ConcurrentMap<String, Processor> processors = new ConcurrentHashMap<String, Processor>();

    private static volatile ConcurrentMap<String, ArchiveTimeChecker> timeCheckers = new ConcurrentHashMap<String, ArchiveTimeChecker>();    
    
    // feed lock
    private static final ReadWriteLock feedLock = new ReentrantReadWriteLock();
    // read lock for feed genericized operations
    private static final Lock feedReadLock = feedLock.readLock();
    // write lock for feed genericized operations
    private static final Lock feedWriteLock = feedLock.writeLock();	

    // processor lock
    private static final ReadWriteLock procLock = new ReentrantReadWriteLock();
    // read lock for processor operations
    private static final Lock procReadLock = procLock.readLock();
    // write lock for processor operations
    private static final Lock procWriteLock = procLock.writeLock();	
    
    // grabber lock
    private static final ReadWriteLock grabberLock = new ReentrantReadWriteLock();
    // read lock for grabber operations
    private static final Lock grabberReadLock = grabberLock.readLock();
    // write lock for grabber operations
    private static final Lock grabberWriteLock = grabberLock.writeLock();	
    
    // timer lock
    private static final ReadWriteLock timerLock = new ReentrantReadWriteLock();
    // read lock for timer operations
    private static final Lock timerReadLock = timerLock.readLock();
    // write lock for timer operations
    private static final Lock timerWriteLock = timerLock.writeLock();	
    
    public static boolean hasFeed(String feedId) {
    	boolean hasFeed = false;
       	feedReadLock.lock();
    	try {
    		hasFeed = feeds.containsKey(feedId);
    	} finally {
    		feedReadLock.unlock();
    	}	 
    	return hasFeed;
    }
    
	public static void register(String feedId, Feed feed) {
        log.debug("register feed: {}", feed);	
        feedWriteLock.lock();
    	try {
    		// check if feed id is already registered
        	if (feeds.containsKey(feedId)) {
        		// check if the passed feed is not equal to the registered (replace with new if not)
        		Feed oldFeed = feeds.get(feedId);
        		if (!feed.equals(oldFeed)) {
        			// make sure to stop inferior old feed
        			oldFeed.shutdown();
        			// replace existing feed in map with param feed
            		feeds.replace(feedId, feed);
			}
		} else {
			feeds.put(feedId, feed);
		}
    	} finally {
    		feedWriteLock.unlock();
    	}	 
	}
	
	public static void unregister(Feed feed) {
        log.debug("unregister feed: {}", feed);	
        feedWriteLock.lock();
    	try {
        	// check if the passed feed is registered
        	if (feeds.containsValue(feed)) {
        		boolean removed = false;
        		for (Map.Entry<String, Feed> f : feeds.entrySet()) {
        			if (feed.equals(f.getValue())) {
        				log.debug("Removing {}", feed);
        				feeds.remove(f.getKey());
        				removed = true;
        				break;
					} else {
						log.debug("Not equal - {} {}", feed, f.getValue());
					}
				}
        		if (!removed) {
            		// its a last-ditch-effort at removing the feed
        			log.debug("Last try to remove the feed");
                    feeds.remove(feed.getId());
				}
			} else {
				log.warn("Feed is not registered {}", feed);
			}
    	} finally {
    		feedWriteLock.unlock();
    	}	 
	}
	
	public static void register(String feedId, ImageGrabber grabber) {
        log.debug("register grabber: {}", grabber);	
        grabberWriteLock.lock();
    	try {
        	// check if feed id is already registered
            if (grabbers.containsKey(feedId)) {
        		// get grabber dup check value
        		ImageGrabber oldGrabber = grabbers.get(feedId);
        		if (!grabber.equals(oldGrabber)) {
        			// make sure to stop inferior old grabber
        			oldGrabber.shutdown();
        			// replace existing grabber in map with param grabber
        			grabbers.replace(feedId, grabber);
        		}
            } else {
                grabbers.put(feedId, grabber);	
			}
    	} finally {
    		grabberWriteLock.unlock();
    	}	 
	}
	
	public static void unregister(ImageGrabber grabber) {
        log.debug("unregister grabber: {}", grabber);	
        grabberWriteLock.lock();
    	try {
        	// check if the passed grabber is registered
        	if (grabbers.containsValue(grabber)) {
        		for (Map.Entry<String, ImageGrabber> g : grabbers.entrySet()) {
        			if (grabber.equals(g.getValue())) {
        				log.debug("Removing {}", grabber);
        				grabbers.remove(g.getKey());
        				break;
        			}
        		}
			} else {
				log.warn("ImageGrabber is not registered {}", grabber);
			}
    	} finally {
    		grabberWriteLock.unlock();
    	}	 
	}
	
	public static void register(String sourceId, Processor processor) {
        log.debug("register processor: {}", processor);	
        procWriteLock.lock();
    	try {
        	// check if source id is already registered
            if (processors.containsKey(sourceId)) {
        		// get processor dup check value
        		Processor oldProcessor = processors.get(sourceId);
        		if (!processor.equals(oldProcessor)) {
        			// make sure to stop inferior old processor
        			oldProcessor.shutdown();
        			// replace existing processor in map with param processor
        			processors.replace(sourceId, processor);
        		}
            } else {
				processors.put(sourceId, processor);
			}
    	} finally {
    		procWriteLock.unlock();
    	}	 
	}
	
	public static void unregister(Processor processor) {
        log.debug("unregister processor: {}", processor);	
        procWriteLock.lock();
    	try {
        	// check if the passed processor is registered
        	if (processors.containsValue(processor)) {
        		for (Map.Entry<String, Processor> p : processors.entrySet()) {
            		String sourceId = p.getKey();
        			if (processor.equals(p.getValue())) {
        				log.debug("Removing {}", processor);
        				processors.remove(sourceId);
        				// parse out the feed id from the source id 
        				String[] tmp = sourceId.split("_");
        				String feedId = tmp[0];
        				Feed feed = getFeed(feedId);
        				if (feed != null) {
        					log.debug("Feed found for id: {}", feedId);
        					feed.deleteObserver(processor);
        					int observers = feed.countObservers();
        					log.debug("Feed id: {} observers: {}", feedId, observers);
        					// if we have no observers for this feed
        					if (observers < 1) {
        						log.debug("Associated feed had no observers, it will be shutdown");
        						feed.shutdown();
        					}
        				}
        				break;
        			}
        		}
			} else {
				log.warn("Processor is not registered {}", processor);
			}
    	} finally {
    		procWriteLock.unlock();
    	}	 
	}	
	
	public static void register(String sourceId, ArchiveTimeChecker checker) {
        log.debug("register checker: {}", checker);	
        timerWriteLock.lock();
    	try {
        	// check if source id is already registered
            if (timeCheckers.containsKey(sourceId)) {
        		// get check value
        		ArchiveTimeChecker oldChecker = timeCheckers.get(sourceId);
        		if (!checker.equals(oldChecker)) {
        			// make sure to stop inferior old
        			oldChecker.shutdown();
        			// replace existing one in map with param
        			timeCheckers.replace(sourceId, checker);
        		}
            } else {
				timeCheckers.put(sourceId, checker);
			}
    	} finally {
    		timerWriteLock.unlock();
    	}	 
	}	
	
	public static void unregister(ArchiveTimeChecker checker) {
        log.debug("unregister checker: {}", checker);	
        timerWriteLock.lock();
    	try {
        	// check if the passed checker is registered
        	if (timeCheckers.containsValue(checker)) {
        		for (Map.Entry<String, ArchiveTimeChecker> p : timeCheckers.entrySet()) {
            		String sourceId = p.getKey();
        			if (checker.equals(p.getValue())) {
        				log.debug("Removing {}", checker);
        				timeCheckers.remove(sourceId);
        				break;
        			}
        		}
			} else {
				log.warn("ArchiveTimeChecker is not registered {}", checker);
			}
    	} finally {
    		timerWriteLock.unlock();
    	}	 
	}	
	
	public static Feed getFeed(String feedId) {
		Feed feed = null;
       	feedReadLock.lock();
    	try {
    		feed = feeds.get(feedId);
    	} finally {
    		feedReadLock.unlock();
    	}	 
    	return feed;
	}	
	
	public static ImageFeed getImageFeed(String feedId) {
		ImageFeed feed = null;
       	feedReadLock.lock();
    	try {
    		feed = (ImageFeed) feeds.get(feedId);
    	} finally {
    		feedReadLock.unlock();
    	}	 
    	return feed;
	}	
	
	public static RTSPFeed getRTSPFeed(String feedId) {
		RTSPFeed feed = null;
       	feedReadLock.lock();
    	try {
    		feed = (RTSPFeed) feeds.get(feedId);
    	} finally {
    		feedReadLock.unlock();
    	}	 
    	return feed;
	}	
	
	public static ImageGrabber getImageGrabber(String feedId) {
    	grabberReadLock.lock();
    	try {
			return grabbers.get(feedId);
    	} finally {
    		grabberReadLock.unlock();
    	}	 
	}	
	
	public static Processor getProcessor(String sourceId) {    
		Processor proc = null;
       	procReadLock.lock();
    	try {
    		proc = processors.get(sourceId);
    	} finally {
    		procReadLock.unlock();
    	}	 
    	return proc;
	}		
	
	public static Collection<Processor> getProcessors() {    
		Collection<Processor> procs = Collections.EMPTY_LIST;
       	procReadLock.lock();
    	try {
    		procs = Collections.unmodifiableCollection(processors.values());
    	} finally {
    		procReadLock.unlock();
    	}	 
    	return procs;
	}		
	
	public static ArchiveTimeChecker getArchiveTimeChecker(String sourceId) {
    	timerReadLock.lock();
    	try {
			return timeCheckers.get(sourceId);
    	} finally {
    		timerReadLock.unlock();
    	}	 
	}		
	
	public void destroy() throws Exception {
        log.info("Destroying and cleaning up {} feeds / {} processors / {} grabbers", new Object[]{feeds.size(), processors.size(), grabbers.size()});
        // cleanup without the read locks: each shutdown unregisters itself under the write lock
        // cleanup feeds
        for (Map.Entry<String, Feed> feed : feeds.entrySet()) {
            feed.getValue().shutdown();
        }	
    	// cleanup grabbers
        for (Map.Entry<String, ImageGrabber> entry : grabbers.entrySet()) {
        	entry.getValue().shutdown();
        }	
    	// cleanup processors
        for (Map.Entry<String, Processor> entry : processors.entrySet()) {
        	entry.getValue().shutdown();
        }    		
    	// cleanup checkers
        for (Map.Entry<String, ArchiveTimeChecker> entry : timeCheckers.entrySet()) {
        	entry.getValue().shutdown();
        }    		
	}	
	
    /**
     * Dump instance contents to server log.
     */
    public static void dump() {
        log.info("Dumping debug data");
        for (Map.Entry<String, Feed> entry : feeds.entrySet()) {
            log.info("Feed - {} {}", new Object[] { entry.getKey(), entry.getValue() });
        }
        for (Map.Entry<String, ImageGrabber> entry : grabbers.entrySet()) {
            log.info("ImageGrabber - {} {}", new Object[] { entry.getKey(), entry.getValue() });
        }     
        for (Map.Entry<String, Processor> entry : processors.entrySet()) {
            log.info("Processor - {} {}", new Object[] { entry.getKey(), entry.getValue() });
        }
        for (Map.Entry<String, ArchiveTimeChecker> entry : timeCheckers.entrySet()) {
            log.info("ArchiveTimeChecker - {} {}", new Object[] { entry.getKey(), entry.getValue() });
        }         
    }	
	
}
