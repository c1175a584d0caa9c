package net.sourceforge.midevio.process;

import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IRational;
import com.xuggle.xuggler.IStream;
import com.xuggle.xuggler.IStreamCoder;
import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.IVideoResampler;
import com.xuggle.xuggler.SimpleMediaFile;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.sourceforge.midevio.Registry;
import net.sourceforge.midevio.feed.Feed;
import net.sourceforge.midevio.service.ArchiveService;
import net.sourceforge.midevio.service.SourceService;
import net.sourceforge.midevio.vo.Source;
import net.sourceforge.midevio.xuggler.BroadcastStream;
import net.sourceforge.midevio.xuggler.IRTMPEventIOHandler;
import net.sourceforge.midevio.xuggler.JavaVideoResampler;
import net.sourceforge.midevio.xuggler.Red5HandlerFactory;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.io.amf.Output;
import org.red5.io.object.Serializer;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.IScope;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.stream.IProviderService;
import org.red5.server.util.FileUtil;
import org.slf4j.Logger;

/**
 * Processor participates in recoding the incoming video feed. It 
 * does this via the update method, which accepts IVideoPictures.
 */
public abstract class Processor implements Observer {
    
	protected Logger log = Red5LoggerFactory.getLogger(this.getClass(), "imux");
	
	protected long created = System.currentTimeMillis();
	
	// Red5 handler factory
	protected final static Red5HandlerFactory red5Factory = Red5HandlerFactory.getFactory();
	// media provider service
	protected static IProviderService providerService;
	// output IO handler
	protected IRTMPEventIOHandler outputHandler;
	// queue to hold our not-yet processed pictures
	protected ConcurrentLinkedQueue<IVideoPicture> pictureQueue = new ConcurrentLinkedQueue<IVideoPicture>();
	// container which will hold the output stream
	protected IContainer outContainer;
	// output stream
	protected IStream outStream;
	// output stream coder
	protected IStreamCoder outStreamCoder;
	// container which will hold the file output
	protected IContainer outContainerFile;
	// file output stream
	protected IStream outStreamFile;
	// file output stream coder
	protected IStreamCoder outStreamCoderFile;
	// video resampler
	protected IVideoResampler videoResampler;
	// java video resampler, used when SourceService.isUseJavaResize() is true
	protected JavaVideoResampler javaResampler;
	// source frame width
	protected int srcWidth;
	// source frame height
	protected int srcHeight;
	// output url
	protected String outputUrl;
	// red5 broadcast stream
	protected BroadcastStream outputStream;
	// scope
	protected IScope scope;
	// flag to indicate we should halt processing
	protected volatile boolean shutdown;
	// target dir for recorded files
	protected String dir;
	// unique name for this processor, starting with the feed id followed by an underscore
	protected String id;
	// default width
    protected int width = 352;
    // default height
    protected int height = 288;
    // interval between samples in ms
    protected long interval = 1000l;
	// default bitrate
    protected int bitrate = 25 * 1000;
    // fps
    protected int fps = 1;
    // is this an archived (recorded) stream ?
    protected boolean archive;
    // is this a live (broadcast) stream ?
    protected boolean live;
    // target file name for recorded output
    protected String outFileName;
    // first frame timestamp
    protected long firstFrameTs = -1;
    // flag to indicate whether or not we are sleeping
    protected boolean sleeping;
    // holder for each source frame
    protected IVideoPicture srcFrame;
    
	/**
	 * Constructor
	 */
	public Processor() {
	
	}

	/**
	 * Constructor
	 * 
	 * @param source metadata for source feed
	 */
	public Processor(Source source) {
		if (source.getWidth() > 0) {
			width = source.getWidth();
		}
		if (source.getHeight() > 0) {
			height = source.getHeight();
		}
		if (source.getBitrate() > 0) {
			bitrate = source.getBitrate();
			// Values below 1000 are taken as kbit/s, so 300 becomes 300000 bit/s. Values of 1000
			// or more are used unchanged.
			if (bitrate < 1000) {
				// convert to bits per second
				log.debug("Bitrate ({}) is below minimum, it will converted to kbits", bitrate);
				bitrate = bitrate * 1000;
			}
		}
		if (source.getInterval() > 0) {
			interval = source.getInterval();
			// Values below 50 are taken as seconds, so 2 becomes 2000 ms.
			if (interval < 50) {
				// convert to ms
				log.debug("Interval ({}) is below minimum, it will converted to milliseconds", interval);
				interval = interval * 1000;
			}
		}
		// determine approx. fps for the feed
		fps = Math.max((int) (1000l / interval), 1);
		log.info("Approximate fps: {}", fps);
		// flags
		archive = source.isArchive();
		live = source.isLive();
	}
	
	/**
	 * Initializes the processor configuration
	 */
    protected void init() {
        // set up the streams
        setupStreams();
    	// attach as an observer for src frames
    	observe();
		// the very first picture we see will have useful information inside of it like
		// the width and height of the video (if it exists).
		srcFrame = getFirstPicture();
		// check for shutdown in case no video is available
		if (srcFrame == null) {
			// getFirstPicture returns null once its wait has run out or the processor was shut
			// down, so no dimensions or resampler are set up.
			log.warn("[{}] No video is available for processing", id);
			if (!shutdown) {
				this.shutdown();
			}
		} else {
        	// send meta data
        	sendMetaData();
			// get the video frame dimensions
			srcWidth = srcFrame.getWidth();
			srcHeight = srcFrame.getHeight();
			log.info("[{}] Video frame dimensions - feed: {}x{} output: {}x{}", new Object[] { id, srcWidth, srcHeight, width, height });
			// A resampler is made only when the source and configured sizes differ. Otherwise
			// frames are encoded at their own size.
			if (srcHeight != height || srcWidth != width) {
				// create the video resampler
				log.trace("[{}] Creating a resampler since dimensions dont match", id);
				createVideoResampler(srcFrame);
			}
        }
    }
	
	/**
	 * Setup BroadCastStream and start the Encoder
	 */
	protected abstract void setupStreams();
	
    /**
     * Observes the configured feed
     */
    protected void observe() {
    	// subscribe for frames
    	String[] parts = id.split("_");
    	// retrieve the feed
    	String feedId = parts[0];
    	// The feed id is the part of id before the first underscore. An id without an underscore
    	// is used whole.
    	Feed feed = null;
        //wait for at most 30 seconds for the feed
        int maxLoopTime = 30000;
    	do {
    		// This polls every 100 ms for up to 30000 ms, about 300 tries. One more lookup runs
    		// after the budget is used up, before the loop breaks.
    		feed = Registry.getFeed(feedId);
    		if (maxLoopTime <= 0) {
    		    //we waited for too long, shutdown
    		    log.error("[{}] Maximum wait time for feed exceeded", id);
    		    break;
    		}
    		try {
				Thread.sleep(100l);
				maxLoopTime -= 100;
			} catch (InterruptedException e) {
			}
    	} while (feed == null);
    	if (feed != null) {
    		feed.addObserver(this);
    	} else {
    	    log.warn("[{}] Feed {} was not found for observation", id, feedId);
    	    // Without a feed no frames can arrive, so the processor shuts itself down.
    	    shutdown();
    	}
    }
    
	/**
     * Encodes and writes a frame, resampling the source frame first when a resampler is in use
     * 
     * @param frame
     */
	protected void encodeAndWrite(IVideoPicture frame) {
        // create a holder for the out packet
        IPacket outPacket = IPacket.make();
        // Either resampler counts. If IVideoResampler.make returned null, neither is set and
        // frames go to the encoder at source size.
        if (!useResampler()) {
	    	// encode source
	        encodeAndWrite(outPacket, frame);
        } else {
	    	// resample
	    	IVideoPicture resampledFrame = resampleVideo(srcFrame);
	    	// check for null and completeness
	    	if (resampledFrame != null && resampledFrame.isComplete()) {
	    		// encode resampled
	    		encodeAndWrite(outPacket, resampledFrame);
	    	} else {
	    		log.warn("[{}] Resampled frame was not complete, it will be skipped", id);
	    	}
        }		
	}
	
    /**
     * Encodes the frame and writes it to the live and / or archive outputs
     * 
     * @param outPacket
     * @param frame
     */
    protected void encodeAndWrite(IPacket outPacket, IVideoPicture frame) {
    	
    	log.debug("[{}] Encode and write - \n{}", id, frame);
    	log.trace("[{}] Output stream - {}", id, outputStream);

    	if (live && outStreamCoder != null) {
    		log.trace("[{}] Dropped frames: {}", id, outStreamCoder.getNumDroppedFrames());
    		// The packet's time base is captured before encoding. Once the packet is complete, dts
    		// and pts are rescaled from the coder's time base into it.
    		IRational pktTs = outPacket.getTimeBase();
    		// encode video
        	int retval = outStreamCoder.encodeVideo(outPacket, frame, 0);
        	log.trace("[{}] Encoder returned: {}", id, retval);
			//dispatch as stream packet if there is one
			if (outPacket.isComplete()) {
	    		//set timestamps
	    		long dts = outPacket.getDts();
	    		long pts = outPacket.getPts();
	    		IRational timeBase = outStreamCoder.getTimeBase();
	    		outPacket.setDts(timeBase.rescale(dts, pktTs));
	    		outPacket.setPts(timeBase.rescale(pts, pktTs));
	    		// write encoded packet
	        	outContainer.writePacket(outPacket);
			} else {
	    		log.debug("[{}] Output packet was not complete", id);
			}
        }

    	// The file output takes its timestamp from the local clock and overwrites the frame's own
    	// timestamp before encoding.
    	if (archive && outStreamCoderFile != null) {
        	// ensure timestamp is local
    		frame.setTimeStamp(getTimestamp(frame.getTimeStamp()));
        	// encode video
        	outStreamCoderFile.encodeVideo(outPacket, frame, 0);
			// if there is a file packet write it
			if (outPacket.isComplete()) {
				outContainerFile.writePacket(outPacket);
			} else {
	    		log.debug("[{}] Output packet was not complete", id);
	        }
    	}
    	
	}

	/**
	 * Returns the first picture for processing
	 * 
	 * @return processed picture
	 */
	protected IVideoPicture getFirstPicture() {
		IVideoPicture srcFrame = getNextPicture();
		if (srcFrame == null) {
			log.trace("[{}] Starting first frame poll loop", id);
	        //wait for at most 30 seconds for the data, otherwise shutdown
	        int maxLoopTime = 30000;
			// poll until we see an output frame
			do {
				srcFrame = getNextPicture();
				// After about 30 s with no frame this shuts down and returns null, as it does once
				// shut down, so callers must handle null.
				if (srcFrame == null && maxLoopTime <= 0) {
	        		//we waited for too long and didnt find any data to publish
					shutdown();
	        		log.error("[{}] Maximum wait time for picture exceeded", id);
	        		break;
	        	}
	        	try {
					Thread.sleep(100l);
					maxLoopTime -= 100;
				} catch (InterruptedException e) {
				}
			} while (srcFrame == null && !shutdown);
			log.trace("[{}] Finished first frame poll loop", id);
		}
		return srcFrame;
	}
	
	/**
	 * Return the next picture in the queue
	 * 
	 * @return next picture
	 */
	protected IVideoPicture getNextPicture() {
		// This does not block and returns null when the queue is empty.
		IVideoPicture picture = pictureQueue.poll();
    	if (log.isTraceEnabled()) {
    		if (picture != null) {
        		log.trace("[{}] Picture is complete? {}", id, picture.isComplete());
    		}
    	}
		return picture;
	}
	
    /**
	 * Queues a copy of the picture received from the feed
	 * 
	 * @param feed
	 * @param picture
	 */
	@Override
	public void update(Observable feed, Object picture) {
		log.trace("[{}] Update observer: {}", id, picture);
		// place the frame in the out-queue
		if (pictureQueue != null) {
			// The queue holds the picture made from frame, not the object handed in by the feed.
			// The key frame flag is set on it explicitly.
			IVideoPicture frame = (IVideoPicture) picture;
	    	// holder for the copy or cloned object
	    	IVideoPicture copy = IVideoPicture.make(frame);
	    	// check for a complete key frame
	    	copy.setKeyFrame(frame.isKeyFrame());
	    	// first check if we're still sleeping or not
	    	if (sleeping) {
		    	// get the size of the queue
				int size = pictureQueue.size();
				// if the number of "incoming" frames is > fps * 2 we'll purge the clutter
				if (size > fps * 2) {
					// Purging happens only while the processing loop sleeps. With fps 5 and 12
					// queued, 7 are removed, leaving 5 before the new copy is added. The loop
					// stops early if the processing loop wakes.
					IVideoPicture stale = null;
					int remove = size - fps;
					log.debug("[{}] Removing {} stale frames", id, remove);
					for (int i = 0; i < remove && sleeping; i++) {
						// poll off the queue
						stale = pictureQueue.poll();
						log.trace("[{}] Stale picture: {}", id, stale);
						// delete the object - no point to hold them once the sample was recycled
						stale.delete();
						// allow gc to collect
						stale = null;
					}
				}
	    	}
			// add the copy
			pictureQueue.add(copy);
		} else {
			log.warn("[{}] Picture queue was null!", id);
		}
	}
	
	/**
     * Get the timestamp for the frame to be encoded
     * 
     * @param frameTs
     * @return timestamp relative to the first frame
     */
    protected long getTimestamp(long frameTs) {
    	log.debug("[{}] Get timestamp - first frame ts: {} frame ts: {}", new Object[] { id, firstFrameTs, frameTs });
    	// get current, latest timestamp
    	long now = System.currentTimeMillis();
    	// The first call pins the start to the wall clock, so the first frame gets 0 whatever its
    	// own timestamp was.
    	if (firstFrameTs == -1) {
    		// set the first
    		firstFrameTs = now;
    	}
    	// frameTs returned from a feed is not used, the local clock is used instead
    	long ts = (now - firstFrameTs) * 1000;
    	// This is milliseconds since the first frame times 1000, so a frame 1500 ms later gets
    	// 1500000.
    	log.debug("[{}] New frame timestamp: {}", id, ts);
    	return ts;
    }
    
	/**
	 * Shuts down the processor and releases its streams and resamplers
	 */
	public void shutdown() {
		log.debug("[{}] Shutdown", id);
		// The volatile flag is set before anything is unregistered or released.
		shutdown = true;
		Registry.unregister(this);
		pictureQueue.clear();
		// Streams are closed before the resamplers are released. closeStreams may wait up to
		// about 10 s for the processing loop to sleep.
		closeStreams();
		if (javaResampler != null) {
			javaResampler.destroy();
			javaResampler = null;
		}
		if (videoResampler != null) {
			videoResampler.delete();
			videoResampler = null;
		}
	}

	/**
	 * Sleep for a given number of milliseconds
	 * 
	 * @param time
	 */
	protected void sleep(long time) {
		log.trace("[{}] Going to sleep for {} ms", id, time);
        try {
        	// closeStreams waits on this flag, and update purges stale frames only while it is
        	// true. It is cleared in finally even when the sleep is interrupted.
        	sleeping = true;
        	//sleep to achieve the appropriate fps
        	Thread.sleep(time);
		} catch (InterruptedException e) {
		} finally {
			sleeping = false;
			log.trace("[{}] Awake", id);
		}
	}
	
    /**
     * Sets directory
     * 
     * @param dir 
     */
    public void setDir(String dir) {
    	this.dir = dir;
    }

    /**
     * Gets directory
     * 
     * @return dir
     */
    public String getDir() {
    	return dir;
    }
	
	/**
	 * Gets id
	 * 
	 * @return id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets id
	 *
	 * @param id 
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * If true, encoded stream will also be recorded to disk.
	 * 
	 * @return archive
	 */
	public boolean isArchive() {
		return archive;
	}

	/**
	 * If true, encoded stream will also be recorded to disk.
	 * 
	 * @param archive
	 */
	public void setArchive(boolean archive) {
		this.archive = archive;
	}

	/**
	 * If true, processor will encode and dispatch out packets immediately.
	 *  
	 * @return live
	 */
	public boolean isLive() {
		return live;
	}

	/**
	 * If true, processor will encode and dispatch out packets immediately.
	 * 
	 * @param live
	 */
	public void setLive(boolean live) {
		this.live = live;
	}

	/**
	 * Returns app scope.
	 *  
	 * @return scope
	 */
	public IScope getScope() {
		return scope;
	}

	/**
	 * Sets red5 scope.
	 * 
	 * @param scope
	 */
	public void setScope(IScope scope) {
		this.scope = scope;
	}

	/**
	 * Get frame width
	 * 
	 * @return width
	 */
	public int getWidth() {
		return width;
	}
	
	/**
	 * Set frame width
	 * 
	 * @param width
	 */
	public void setWidth(int width) {
		this.width = width;
	}
	
	/**
	 * Get frame height
	 * 
	 * @return height
	 */
	public int getHeight() {
		return height;
	}
	
	/**
	 * Set frame height
	 * 
	 * @param height
	 */
	public void setHeight(int height) {
		this.height = height;
	}
	
	/**
	 * Get frame interval (ms)
	 * 
	 * @return interval
	 */
	public long getInterval() {
		return interval;
	}

	/**
	 * Set frame interval (ms)
	 * 
	 * @param interval
	 */
	public void setInterval(long interval) {
		this.interval = interval;
	}

	/**
	 * Get bitrate
	 * 
	 * @return bitrate
	 */
	public int getBitrate() {
		return bitrate;
	}

	/**
	 * Set bitrate
	 * 
	 * @param bitrate
	 */
	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	/**
	 * Get broadcast stream
	 * 
	 * @return outputStream
	 */
	public BroadcastStream getBroadcastStream() {
		return outputStream;
	}

	/**
	 * Gets target output file name
	 *  
	 * @return outFileName
	 */
	public String getOutFileName() {
		return outFileName;
	}

	/**
	 * Sets target output file name
	 * 
	 * @param outFileName
	 */
	public void setOutFileName(String outFileName) {
		this.outFileName = outFileName;
	}

	/**
	 * Sets the bitrate tolerance on the recorded file
	 * 
	 * @param bitrateTolerance
	 */
	public abstract void setBitrateTolerance(String bitrateTolerance);
	
    /**
     * Sets up the file output container, stream and encoder.
     */
    public void setupFileOutput(int width, int height) {
		// setup the file-based output container and stream
		// base output directory
		StringBuilder sb = new StringBuilder(ArchiveService.getArchiveRootPath());
		// use the feed id as the directory name
		String[] parts = id.split("_");
		// The archive directory is the archive root followed directly by the feed id, with no
		// separator inserted between them.
		sb.append(parts[0]);
		// see if the dir exists, if not create the directory
		File tmp = new File(sb.toString());
		if (!tmp.exists()) {
			try {
				FileUtil.makeDirectory(sb.toString(), true);
			} catch (Exception ex) {
				log.error("[{}] Error creating directory", id, ex);
			}
		}
		// persist the directory when none was set
		if (dir == null) {
			// An explicitly set dir is kept, but the file is still written under the archive root
			// path built here.
			dir = sb.toString();
		}
		// clear
		tmp = null;
		// append the file name
		sb.append('/');
		// check for existence
		if (outFileName == null || "".equals(outFileName) || !outFileName.endsWith(".flv")) {
			outFileName = id + ".flv";
		}
		sb.append(outFileName);
		outFileName = sb.toString();
		log.debug("[{}] Output file: {}", id, outFileName);
		// create the fs file output container
		outContainerFile = IContainer.make();
		// A failure to open the container throws. Later failures to open the coder or write the
		// header are only logged.
		int retval = outContainerFile.open(outFileName, IContainer.Type.WRITE, null);
		if (retval < 0) {
			// could not create the container...
			throw new RuntimeException("Could not open output file");
		}
		// add the output stream
		outStreamFile = outContainerFile.addNewStream(0);
		outStreamCoderFile = outStreamFile.getStreamCoder();
		// set the codec, guessed from the output file name
		ICodec codec = ICodec.guessEncodingCodec(null, null, outFileName, null, ICodec.Type.CODEC_TYPE_VIDEO);
		outStreamCoderFile.setCodec(codec);
		// reset the global quality flag
		outStreamCoderFile.setFlag(IStreamCoder.Flags.FLAG_QSCALE, false);
		// set the bit rate
		outStreamCoderFile.setBitRate(bitrate);
		// set the tolerance
		int tolerance = bitrate / fps;
		log.debug("Setting bitrate tolerance to: {}", tolerance);
		outStreamCoderFile.setBitRateTolerance(tolerance);
		
		// set the pixel format
		outStreamCoderFile.setPixelType(IPixelFormat.Type.YUV420P);
		// set the size
		outStreamCoderFile.setHeight(height);
		outStreamCoderFile.setWidth(width);
		// set global quality
		outStreamCoderFile.setGlobalQuality(0);
		// set the time base
		IRational frameRate = IRational.make(1, fps);
		outStreamCoderFile.setTimeBase(frameRate);
		// log numerator / denominator values
		log.debug("[{}] Output rational values - num: {} denom: {}", new Object[] {id, frameRate.getNumerator(), frameRate.getDenominator()});
		frameRate = null;
		// open the coder 
		retval = outStreamCoderFile.open();
		if (retval < 0) {
			log.warn("[{}] Could not open input decoder", id);
		}
		// write the file header
		retval = outContainerFile.writeHeader();
		if (retval < 0) {
			log.warn("[{}] Could not write file header", id);
		}
    }
	
    
    /**
     * Stops the stream from broadcasting and closes IO handler, output container / streams.
     */
    public void closeStreams() {
    	log.debug("[{}] Close", id);
    	// list stream names
    	if (log.isDebugEnabled()) {
    		// Listing stream names happens only at debug level. Any failure here, including an
    		// unset provider service, is ignored.
    		try {
    			List<String> streams = providerService.getBroadcastStreamNames(scope);
    			for (String str : streams) {
        			log.info("Stream: {}", str);
        		}
    		} catch (Exception e) {
    			// do nothing
    		}
    	}
    	// wait for the processing loop to go to sleep so it is no longer dispatching packets
    	int i = 0;
    	// This waits in 10 ms steps, at most about 1000 tries or 10 s, for the processing loop to
    	// be asleep so it is not writing while containers close.
    	while (!sleeping) {
        	try {
        		Thread.sleep(10);
        	} catch (Exception e) {
        		// do nothing
        	}	    		
    		if (i++ >= 1000) {
    			//we waited 10 seconds, time to finish-up
    			log.debug("[{}] Max wait time reached for shutdown", id);
    			break;
    		}
    	}
    	
    	// close and cleanup the file container if there is one
        if (outContainerFile != null) {
			try {
				// The trailer is written before the coder and container are closed. Errors are
				// swallowed so that closing still happens.
				int retval = outContainerFile.writeTrailer();
				if (retval < 0) {
					log.warn("[{}] Could not write trailer to output file", id);
				}
			} catch (Throwable e) {
			}
        	// close and release the output stream encoder
        	if (outStreamCoderFile != null) {
        		outStreamCoderFile.close();
        		outStreamCoderFile.delete();
        		outStreamCoderFile = null;
        	}
        	// close & release the output container
        	outContainerFile.close();
        	outContainerFile.delete();
        	outContainerFile = null;
        }
        
        // close and cleanup the output container if there is one
        if (outContainer != null) {
			try {
				// write the trailer
				int retval = outContainer.writeTrailer();
				if (retval < 0) {
					log.warn("[{}] Could not write trailer to output stream", id);
				}
			} catch (Throwable e) {
			}
        	// close and release the output stream encoder
        	if (outStreamCoder != null) {
        		outStreamCoder.close();
        		outStreamCoder.delete();
        		outStreamCoder = null;
        	}
        	// close & release the output container
        	outContainer.close();
        	outContainer.delete();
        	outContainer = null;
        	// null the output handler
        	outputHandler = null;
        }

        // stop and close the broadcast stream, then unregister it
    	if (outputStream != null) {
    		// The stream is stopped, given 250 ms, then closed in finally even if the wait is
    		// interrupted.
    		outputStream.stop();
	    	try {
	    		// give the client some time to finish
				Thread.sleep(250);
			} catch (Exception e) {
			} finally {
				outputStream.close();
			}
			// unregister the broadcast stream
			if (providerService.unregisterBroadcastStream(scope, id, outputStream)) {
				log.info("[{}] Stream unregistered", id);
			} else {
				log.warn("[{}] Unable to unregister broadcast stream", id);
			}
    	} else {
    		log.debug("Output stream was null for {}", id);
    	}
		
    	try {
			// remove the stream url from the factory
			red5Factory.deleteStream(outputUrl);
			log.debug("[{}] Url: {} removed from Red5 factory on close", id, outputUrl);
    	} catch (Exception ex) {
			log.error("[{}] Error removing stream from Red5 factory", id, ex);
    	}
		
    }

	/**
	 * Returns false if the resampler is null.
	 * 
	 * @return true if there is a resampler thats != null
	 */
	protected boolean useResampler() {
		if (javaResampler == null && videoResampler == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * Create our video resampler to change the image size
	 * 
	 * @param picture currently being work on
	 */
	protected void createVideoResampler(IVideoPicture picture) {
		if (SourceService.isUseJavaResize()) {
			javaResampler = JavaVideoResampler.make(width, height, IPixelFormat.Type.YUV420P, picture.getWidth(), picture.getHeight(), picture.getPixelType());
			// init
			javaResampler.init();
		} else {
			videoResampler = IVideoResampler.make(width, height, IPixelFormat.Type.YUV420P, picture.getWidth(), picture.getHeight(), picture.getPixelType());
			// make returns null when this resampler is unavailable. No resampler is then set and
			// useResampler stays false.
			if (videoResampler == null) {
				log.error("Could not create a video resampler; this object is only available in the GPL version of Xuggler");
			} else {
				// log
				if (log.isDebugEnabled()) {
					log.debug("[{}] Setup resampler to convert {}x{} {} video to {}x{} {} video", new Object[] { id,
							videoResampler.getInputWidth(), videoResampler.getInputHeight(), videoResampler.getInputPixelFormat(),
							videoResampler.getOutputWidth(), videoResampler.getOutputHeight(), videoResampler.getOutputPixelFormat() });
				}
			}
		}
	}
	
	/**
	 * Resample video to the output size
	 * 
	 * @param picture
	 * @return resampled picture
	 */
	protected IVideoPicture resampleVideo(IVideoPicture picture) {
		// for the resized picture
		IVideoPicture resampledPicture = IVideoPicture.make(IPixelFormat.Type.YUV420P, width, height);
		if (SourceService.isUseJavaResize()) {
			// resize
			resampledPicture = javaResampler.resize(picture);
		} else {
			// resample
			int retval = videoResampler.resample(resampledPicture, picture);
			// The picture is marked incomplete so encodeAndWrite skips the frame.
			if (retval < 0) {
				//this means we couldn't resample the video
				log.debug("[{}] Could not resample video", id);
				// force complete to false...no image
				resampledPicture.setComplete(false, IPixelFormat.Type.YUV420P, width, height, picture.getTimeStamp());
			}
		}
		// return
		return resampledPicture;
	}
	
	/**
	 * Creates the {@link SimpleMediaFile} object describing the output video.
	 * 
	 * @param width        video width
	 * @param height       video height
	 * @return a media file object containing information about the video stream being processed.
	 */
	protected SimpleMediaFile createOutputInfo(int width, int height) {
		SimpleMediaFile smf = new SimpleMediaFile();
		smf.setHasAudio(false);
		smf.setHasVideo(true);
		smf.setVideoWidth(width);
		smf.setVideoHeight(height);
		// h.263 == ICodec.ID.CODEC_ID_FLV1
		smf.setVideoCodec(ICodec.ID.CODEC_ID_FLV1);
		return smf;
	}
	
	/**
	 * Pushes meta data to the subscribers
	 */
	public void sendMetaData() {
		if (outputStream != null) {
	    	// create meta data
	        Notify notify = new Notify(createMetaData());
	        // dispatch
	        outputStream.dispatchEvent(notify);
		} else {
			log.warn("[{}] Output stream was null", id);
		}
	}
	
	/**
	 * Creates meta data to send to subscribers
	 * 
	 * @return IoBuffer
	 */
	private IoBuffer createMetaData() {
        // Auto-expand lets the map outgrow the initial 1024 bytes. The flip below resets the
        // position so the buffer is read from the start.
        IoBuffer buf = IoBuffer.allocate(1024);
        buf.setAutoExpand(true);
        Output out = new Output(buf);
        out.writeString("onMetaData");
        Map<Object, Object> props = new HashMap<Object, Object>();
        props.put("width", width);
        props.put("height", height);
        props.put("videocodecid", 2); //flv1 
 		props.put("canSeekToEnd", false);
        out.writeMap(props, new Serializer());
        buf.flip();
        out = null;
        return buf;
      }

	/**
	 * Checks source attributes against our own
	 * 
	 * @param source
	 * 
	 * @return true if matches their own values
	 */
	public boolean sourceMatch(Source source) {
		// Raw source values are compared with the fields as converted in the constructor. A source
		// whose bitrate or interval was scaled there, or left non-positive so a default applied,
		// does not match.
		if (source.getBitrate() == bitrate &&
				source.getHeight() == height &&
				source.getInterval() == interval &&
				source.getWidth() == width) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Equality and hash use only id, so two processors of the same class and id are
		// interchangeable in hashed collections.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Processor other = (Processor) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("[Processor created=");
		sb.append(created);
		sb.append(", id=");
		sb.append(id);
		sb.append(", width=");
		sb.append(width);
		sb.append(", height=");
		sb.append(height);
		sb.append(", bitrate=");
		sb.append(bitrate);
		sb.append(", interval=");
		sb.append(interval);
		sb.append("]");
		return sb.toString();
	}
}
