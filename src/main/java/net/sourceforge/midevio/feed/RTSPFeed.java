package net.sourceforge.midevio.feed;

import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IContainerFormat;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IRational;
import com.xuggle.xuggler.IStream;
import com.xuggle.xuggler.IStreamCoder;
import com.xuggle.xuggler.IVideoPicture;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;
import org.red5.server.util.PropertyConverter;

/**
 * Connects to an RTSP source and decodes the first video stream it finds. Each complete frame goes
 * to the observers. A shared timer shuts the feed down when no packet has arrived for dataTimeout
 * ms.
 */
public class RTSPFeed extends Feed implements Runnable {

	protected static long noObserversSleepDuration = 500;
	protected static long noDataSleepDuration = 100;
	protected static long dataTimeout = 1000 * 20; //20 seconds
	/**
	 * Daemon timer, so it never keeps the JVM alive. It is static, so one thread runs the stale
	 * checks of every feed.
	 */
	private static Timer executor = new Timer(true);	
	
	private IContainer inContainer;

	private IStream inStream;

	private IStreamCoder inStreamCoder;

	private int inIndex;
	
	/**
	 * Volatile because the run thread writes it and the timer thread reads it. It stays 0 until
	 * the first packet, so a feed with no packet by the first check shuts down.
	 */
	private volatile long lastPacketReceivedTime = 0;
	
	private StaleConnectionTask staleConnectionTask;	

	@Override
	public void init() {
		setupInputStream();
		// set state
		state = FeedState.INITIALIZED;
	}
	
	@Override
	public void run() {
		// set state
		state = FeedState.RUNNING;
		// create connection tracker task instance
		staleConnectionTask = new StaleConnectionTask();
		// The first check runs one dataTimeout after start, then every dataTimeout ms. With 20000,
		// checks run at 20 s, 40 s, and so on.
		executor.schedule(staleConnectionTask, dataTimeout, dataTimeout);
		// allocate space for all incoming packet
		IPacket inPacket = IPacket.make();	
		do {
			// A negative result only causes a pause and a retry. The loop ends only on shutdown, a
			// dimension change or a closed container.
			if (inContainer.readNextPacket(inPacket) < 0) {
				log.debug("[{}] Sleeping due to lack of packets", id);
				try {
					Thread.sleep(noDataSleepDuration);
				} catch (InterruptedException e) {
				}
			} else {
				// record the time we got a packet
				lastPacketReceivedTime = System.currentTimeMillis();
				// check if this is a key packet and keep track of it or choose to ignore it
				if (inPacket.isKeyPacket()) {
					log.trace("[{}] Key packet received", id);
					// Zero means setup found no size, so the first key packet supplies it. Later
					// key packets must match, because frames are allocated with inWidth x
					// inHeight.
					if (inWidth == 0 || inHeight == 0) {
						inWidth = inStreamCoder.getWidth();
						inHeight = inStreamCoder.getHeight();					
					} else {
						// dimension check
						if (inStreamCoder.getWidth() != inWidth || inStreamCoder.getHeight() != inHeight) {
							log.info("[{}] Stream change has been detected, feed will be shutdown", id);
							log.debug("[{}] Dimensions - old {}x{} new {}x{}", new Object[] { id, inWidth, inHeight, inStreamCoder.getWidth(), inStreamCoder.getHeight() });
							break;
						}
					}
					
				}
				// update the observers if there are any
				if (countObservers() > 0) {
					// Packets of other streams are read but never decoded.
					int pktIndex = inPacket.getStreamIndex();
					// decode if on the same index as in the header
					if (pktIndex == inIndex) {
						// make an IVideoPicture object to hold the incoming frame
						IVideoPicture inFrame = IVideoPicture.make(inStreamCoder.getPixelType(), inWidth,
								inHeight);
						// decodeVideo returns the bytes it consumed, so one packet may take
						// several calls. A result of zero or less drops the rest of the packet.
						int offset = 0;
						while (offset < inPacket.getSize() && !shutdown) {
							log.trace("[{}] Packet decode loop - shutdown? {}", id, shutdown);
							int retVal = inStreamCoder.decodeVideo(inFrame, inPacket,
									offset);
							if (retVal <= 0) {
								log.trace("Could not decode video packet, dropping it");
								break;
							}
							offset += retVal;
							if (inFrame.isComplete()) {
								setChanged();
								notifyObservers(inFrame);
							}
						}
					}
				} else {
					log.trace("[{}] Skipping processing due to lack of observers", id);
					// Packets are still drained while nobody listens, but only one per pause.
					sleep(noObserversSleepDuration);
				}
			}
			// Checked on every pass, including passes after a failed read.
			if (!inContainer.isOpened()) {
				log.warn("[{}] Input container has been closed", id);
				break;
			}
		} while (!shutdown);
		
		// clean up
		log.info("[{}] Feed run loop exited", id);
		// the loop is done, so shutdown waits no longer and the stale check stops
		state = FeedState.SHUTDOWN;
		staleConnectionTask.cancel();
		if (inPacket != null) {
			// clean up packet object
			inPacket.delete();
			inPacket = null;
		}
		// call shutdown to bump any observers
		if (!shutdown) {
			shutdown();
		}
		// close streams
		closeStream();

	}	
	
	/**
	 * Opens the input stream, finds the video stream contained in the data and sets the x/y dimensions.
	 */
	private void setupInputStream() {
		log.debug("[{}] Setting up input stream", id);
		inContainer = IContainer.make();
		// set the retry attempts
		inContainer.setReadRetryCount(0);
		// set the buffer size
		inContainer.setInputBufferLength(512);
		// read timeout
		long readTimeout = 1;
		// The container timeout is in whole seconds, at least 1. For example, 20000 ms gives 20
		// and 1500 ms gives 1.
		if (dataTimeout > 1000) { 
			readTimeout = dataTimeout / 1000;
		}
		log.debug("[{}] Setting read timeout of {} seconds", id, readTimeout);
		inContainer.setProperty("timeout", readTimeout);
		// set input format
		final IContainerFormat inFormat = IContainerFormat.make();
		inFormat.setInputFormat("rtsp");
        // open or connect
		log.info("[{}] Incomming stream source url: {}", id, url);
		int retVal = inContainer.open(url, IContainer.Type.READ, inFormat, true, false);
		if (retVal < 0) {
			throw new RuntimeException(String.format("Failed to open stream: %s, url: %s", id, url));
		}
		// check that we have stream
		int numStreams = inContainer.getNumStreams();
		// Negative means the query failed. Zero streams passes here and fails at the final check.
		if (numStreams < 0) {
			closeStream();
			throw new RuntimeException("Couldn't query input stream meta data: " + id);
		}
		log.debug("[{}] Feed source has {} streams", id, numStreams);

		// stores the video stream we want to read from
		inStreamCoder = null;
		// Only the first video stream is used. inStreamCoder is left on the last stream examined,
		// which the final check relies on.
		for (int i = 0; i < numStreams; i++) {
			// Find a stream by looping through the possibles and selecting the first one with a
			// video type
			inStream = inContainer.getStream(i);
			// create a stream coder for each stream to use for input
			inStreamCoder = inStream.getStreamCoder();
			// check that we have video
			if (inStreamCoder.getCodecType() == ICodec.Type.CODEC_TYPE_VIDEO) {
				log.debug("[{}] Found a video stream", id);
				// set the stream index
				inIndex = inStream.getIndex();
				// allocate space for all incoming packet
				IPacket inPacket = IPacket.make();
				log.trace("[{}] Starting key frame wait loop", id);
				// determine maximum statup time
				int maxLoopTime = 30000;
				// keep track of the time
				long loopStart = System.currentTimeMillis();
				// Waits at most 30 s for a key packet. The clock is only checked when a non-key
				// packet arrives. A failed read ends the wait with no dimensions.
				packetLoop:
				while (inContainer.readNextPacket(inPacket) >= 0) {
					// check if this is a key packet and keep track of it or choose to ignore it
					if (inPacket.isKeyPacket()) {
						log.debug("[{}] Got packet with key frame data; setting up coders", id);
						// open the coder								
						if (!inStreamCoder.isOpen()) {
							retVal = inStreamCoder.open();
							if (retVal < 0) {
								// abort this stream
								closeStream();
								throw new RuntimeException("Could not open input decoder for stream: " + id);
							}
						}									
						// allocate a frame
						IVideoPicture inFrame = IVideoPicture.make(inStreamCoder.getPixelType(),
								inStreamCoder.getWidth(), inStreamCoder.getHeight());
						log.trace("Incoming size: {}x{}", inFrame.getWidth(), inFrame.getHeight());
						// decode the packet
						int offset = 0;
						while (offset < inPacket.getSize()) {					
							retVal = inStreamCoder.decodeVideo(inFrame, inPacket,
									offset);
							// A key packet that fails to decode does not end the search. The next
							// packet is read.
							if (retVal <= 0) {
								log.trace("[{}] Could not decode video packet, ignoring it", id);
								// release the frame
								inFrame.delete();
								// get another media packet
								continue packetLoop;
							}
							offset += retVal;							
							if (inFrame.isComplete()) {
								log.debug("[{}] Frame was complete, resetting width and height", id);
								// set the dimensions
								inWidth = inFrame.getWidth();
								inHeight = inFrame.getHeight();
								// break out
								break;
							} else { 
								log.debug("[{}] Frame was not complete", id);
							}
						}
						// release the frame
						inFrame.delete();
						// break out of packet loop
						log.trace("[{}] Breaking out of setup loop", id);					
						// Only the first decodable key packet is tried, even if no frame
						// completed. The dimension check below covers that case.
						break;
					} else {
						log.trace("[{}] Non key packet found", id);
						if ((System.currentTimeMillis() - loopStart) >= maxLoopTime) {
							log.warn("[{}] Maximum key frame wait time reached", id);
							// halt ourselves; the feed is not set up, so it must not run
							shutdown();
							closeStream();
							throw new RuntimeException("No key frame within the maximum wait for stream: " + id);
						}
					}
				}
				log.trace("[{}] Finished key frame wait loop", id);
				if (inPacket != null) {
					// clean up packet object
					inPacket.delete();
					inPacket = null;
				}
				// check for width and height
				log.debug("[{}] Input source dimensions {}x{}", new Object[] { id, inWidth, inHeight });
				// Unless ignoreFeedDimensionError is set, a stream without a size is skipped in
				// favour of the next stream.
				if ((inWidth <= 0 || inHeight <= 0)) {
					log.info("[{}] Could not find width or height in video stream", id);
					if (!ignoreFeedDimensionError) {
						// try the next stream
						continue;
					}					
				}
				// log the rational values
				IRational rational = inStreamCoder.getFrameRate();
				log.trace("[{}] Input rational values - num: {} denom: {}", new Object[] { id, rational.getNumerator(), rational.getDenominator() });
				// if we're converting pixel formats check the input
				if (inStreamCoder.getPixelType() != IPixelFormat.Type.YUV420P) {
					log.debug("[{}] Input pixel type is not YUV420P, it is: {}", id, inStreamCoder.getPixelType());
				}
				// break out of stream loop
				break;
			}
		}
		// bail if all is not setup properly
		if (inStreamCoder == null || inStreamCoder.getCodecType() != ICodec.Type.CODEC_TYPE_VIDEO) {
			closeStream();
			throw new RuntimeException("Could not find a usable video stream in incoming data: " + id);
		}	
	}
	
	/**
	 * The coder is closed before its container.
	 */
	private void closeStream() {
		// clean up xuggler objects
		if (inContainer != null) {
			if (inStreamCoder != null) {
				log.trace("[{}] Closing coder", id);					  
		        inStreamCoder.close();
		        inStreamCoder.delete();	
		        inStreamCoder = null;
			} else {
				log.debug("[{}] Coder was null at shutdown", id);
			}
			log.trace("[{}] Closing container", id);
			inContainer.close();    
			inContainer.delete();
			inContainer = null;
		} else {
			log.debug("[{}] Container was null at shutdown", id);
		}
		if (inStream != null) {		
	        inStream.delete();
	        inStream = null;
		}
        inIndex = 0;
	}
    
    /**
     * Waits up to dataTimeout for the run loop, counted as 100 ms sleeps rather than measured
     * time. With 20000 ms that is 200 sleeps. The state is forced to SHUTDOWN afterwards.
     */
    @Override
    public void shutdown() { 
    	super.shutdown(); 
    	// null when run has not started
    	if (staleConnectionTask != null) {
    		staleConnectionTask.cancel();
    	}
    	// wait for run loop to exit before we set our state to shutdown
		int sleeps = 0;
		while (state == FeedState.RUNNING) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {						
			} finally {
				sleeps += 100;
			}
			if (sleeps >= dataTimeout) {
				log.debug("[{}] Max wait time reached for shutdown", id);
				break;
			}				
		}
    	state = FeedState.SHUTDOWN;
    }	
    
	/**
	 * Plain digits are taken as milliseconds. Anything else is read as a time in seconds and
	 * multiplied by 1000. The value is static, so it applies to every feed.
	 */
	@Override
	public void setNoObserversSleepDuration(String noObserversSleepDuration) {
		if (StringUtils.isNumeric(noObserversSleepDuration)) {
			RTSPFeed.noObserversSleepDuration = Long.valueOf(noObserversSleepDuration);
		} else {
			RTSPFeed.noObserversSleepDuration = (PropertyConverter.convertStringToTimeSeconds(noObserversSleepDuration) * 1000);
		}
		log.debug("No observer sleep: {} ms", RTSPFeed.noObserversSleepDuration);
	}

	@Override
	public void setNoDataSleepDuration(String noDataSleepDuration) {
		if (StringUtils.isNumeric(noDataSleepDuration)) {
			RTSPFeed.noDataSleepDuration = Long.valueOf(noDataSleepDuration);
		} else {
			RTSPFeed.noDataSleepDuration = (PropertyConverter.convertStringToTimeSeconds(noDataSleepDuration) * 1000);
		}
		log.debug("No data sleep: {} ms", RTSPFeed.noDataSleepDuration);
	}

	/**
	 * Also sets the container read timeout of feeds set up later, in whole seconds.
	 */
	public void setDataTimeout(String dataTimeout) {
		if (StringUtils.isNumeric(dataTimeout)) {
			RTSPFeed.dataTimeout = Long.valueOf(dataTimeout);
		} else {
			RTSPFeed.dataTimeout = (PropertyConverter.convertStringToTimeSeconds(dataTimeout) * 1000);
		}
		log.debug("Data timeout: {} ms", RTSPFeed.dataTimeout);
	}
	
	/**
	 * Runs on the shared timer thread, so shutdown() is called from there and not from the feed
	 * thread.
	 */
	private final class StaleConnectionTask extends TimerTask {
		
		@Override
		public void run() {
			long dif = System.currentTimeMillis() - lastPacketReceivedTime;
			// if the time since the last packet reaches the data timeout fire off a shutdown
			if (dif >= dataTimeout) {
				log.warn("[{}] Data timeout exceeded by {} ms", id, dif);
				shutdown();
			} else {
				log.debug("[{}] Time between packets {} ms", id, dif);
			}
		}
		
	}
   
}
