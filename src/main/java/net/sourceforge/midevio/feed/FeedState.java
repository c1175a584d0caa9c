/*
 * Names the lifecycle states a feed passes through, from creation to shutdown.
 */
package net.sourceforge.midevio.feed;

/**
 * Feed states
 *  
 */
enum FeedState {
	/**
	 * SLEEPING is transient: Feed.sleep sets it and then restores the previous state.
	 */
	UNINITIALIZED, INITIALIZED, RUNNING, SLEEPING, SHUTDOWN
}
