package net.sourceforge.midevio.feed;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArraySet;

import net.sourceforge.midevio.Registry;
import net.sourceforge.midevio.process.Processor;

import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

/**
 * Abstract class for Feed
 * Extends java.util.Observable to provide a way to push data to Processors
 */
public abstract class Feed extends Observable {
	/**
	 * Container for logger
	 */
	protected Logger log = Red5LoggerFactory.getLogger(this.getClass(), "imux");
	/**
	 * Used to tell when this object was created. 
	 */
    protected long created = System.currentTimeMillis();
	/**
	 * Suppress unknown video input dimension errors
	 */
	protected boolean ignoreFeedDimensionError = true;	 
	/**
	 * Unique Feed identifier
	 */
    protected String id;
	/**
	 * Source of the feed
	 */
	protected String url;	
	/**
	 * Flags valid shutdown
	 */
	protected volatile boolean shutdown;
	/**
	 * Stores time of first frame
	 */
	protected long firstFrameTs = -1L;
	/**
	 * Stream width
	 */
	protected int inWidth;
	/**
	 * Stream height
	 */
	protected int inHeight;
	/**
	 * Processors observing this Feed
	 */
	protected volatile CopyOnWriteArraySet<String> observerIds = new CopyOnWriteArraySet<>();	
	/**
	 * Feed state used to optimize system
	 */
	protected FeedState state = FeedState.UNINITIALIZED;

	/**
	 * Prepares input sources, creates output codecs
	 */
	abstract void init();
	
	/**
	 * Gets Feed id 
	 * 
	 * @return
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets Feed id 
	 * 
	 * @param id
	 */
	public void setId(String id) {
	    this.id = id;
	}	
	
	/**
	 * Gets url that serves as source for the Feed
	 * 	 
	 * @return
	 */
	public String getUrl() {
		return url;
	}
	
	/**
	 * Sets Feed source
	 * 
	 * @param url
	 */
	public void setUrl(String url) {
		this.url = url;
	}
		
	/**
	 * Gets the state of the Feed
	 * 
	 * @return
	 */
	public FeedState getState() {
		return state;
	}
	
	/**
	 * Sets the sleep duration when there are no active observers
	 *  
	 * @param noObserversSleepDuration
	 */
	public abstract void setNoObserversSleepDuration(String noObserversSleepDuration);

	/**
	 * Sets the sleep duration when there is no data available
	 *  
	 * @param noDataSleepDuration
	 */
	public abstract void setNoDataSleepDuration(String noDataSleepDuration);
	
	/**
	 * Adds new observer of this Feed. That is a <code>Processor</code>.
	 * 
	 */
	@Override
    public void addObserver(Observer o) {
		log.debug("[{}] Adding observer: {}", id, o);
		super.addObserver(o);
		// Every observer must be a Processor. Its id is kept so shutdown can find it in the
		// Registry.
		observerIds.add(((Processor) o).getId());
	}

	/**
	 * Deletes observer from Feed observers
	 * 
	 */
	@Override
    public void deleteObserver(Observer o) {
		log.debug("[{}] Deleting observer: {}", id, o);
		super.deleteObserver(o);
		observerIds.remove(((Processor) o).getId());
	}

	/**
	 * Deletes all observers
	 * 
	 */
	@Override
    public void deleteObservers() {
		log.debug("[{}] Deleting observers: {}", id, countObservers());
		super.deleteObservers();
		observerIds.clear();
		// From here on the id set is null, so addObserver, deleteObserver and shutdown must not be
		// called again on this Feed.
		observerIds = null;
	}
	
	/**
	 * Causes the currently executing thread to sleep.
	 * 
	 * @param time
	 * @see java.lang.Thread
	 */
	protected void sleep(long time) {
		log.trace("[{}] Going to sleep for {} ms", id, time);
		// determine prior state
		FeedState prevState = null;
		// The state before the call is restored in finally, even when interrupted. An interrupt
		// ends the sleep early and is swallowed, with the thread's interrupt flag left cleared.
		try {
			prevState = state;
			// change state
			state = FeedState.SLEEPING;
	    	Thread.sleep(time);
		} catch (InterruptedException e) {
			return;
		} finally {
			// change the state back
			state = prevState;
		}
	}
	
	/**
	 * Shut down operations
	 */
	public void shutdown() {
		log.info("[{}] Shutting down", id);
		// Set before anything else so run loops that check this volatile flag stop on their next
		// pass.
		shutdown = true;
		// unregister feed
		Registry.unregister(this);
		// get the available processors
		Processor proc = null;
		// The copy-on-write set iterates over a snapshot, so processors removing themselves during
		// shutdown do not disturb the loop. Ids with no registered processor are skipped.
		for (String procId : observerIds) {
			// get processor
			proc = Registry.getProcessor(procId);
			if (proc != null) {
				proc.shutdown();
			}
		}
		// delete observers
		deleteObservers();
	}

	/**
	 * Only url counts, so two feeds with the same url but different ids hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		return result;
	}

	/**
	 * Equal means same concrete class and same url (both null counts as equal). The id and state
	 * are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Feed other = (Feed) obj;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		return true;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("[Feed");
		sb.append(" id=");
		sb.append(id);
		sb.append(", created=");
		sb.append(created);
		sb.append(", state=");
		sb.append(state);
		sb.append(", url=");
		sb.append(url);
		sb.append("]");
		return sb.toString();
	}
	
}
