package net.sourceforge.midevio.process;

import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IContainerFormat;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IRational;
import com.xuggle.xuggler.ISimpleMediaFile;
import com.xuggle.xuggler.IStreamCoder;

import net.sourceforge.midevio.Application;
import net.sourceforge.midevio.vo.Source;
import net.sourceforge.midevio.xuggler.BroadcastStream;
import net.sourceforge.midevio.xuggler.Message;
import net.sourceforge.midevio.xuggler.RTMPIoHandler;

import org.apache.commons.lang.StringUtils;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.stream.BroadcastScope;
import org.red5.server.stream.IBroadcastScope;
import org.red5.server.stream.IProviderService;

/**
 * Processor that encodes frames from an RTSP feed into archive and live streams.
 */
public class RTSPProcessor extends Processor implements Runnable {

	/** Tolerance allowed in bitrate, encoder specific. */
	protected static int bitrateTolerance;

	/**
	 * Looks up the provider service if it has not been set.
	 */
	static {
		// Runs once when the class loads, before any constructor. The constructor below
		// dereferences providerService, so it must be set by then, either here or earlier through
		// Processor.
		if (Processor.providerService == null) {
			Processor.providerService = (IProviderService) Application.getBean("providerService");
		}
	}
	
	public RTSPProcessor() {
		super();
	}

	public RTSPProcessor(Source source) {
		super(source);
		log.debug("Provider service name: {} value: {}", providerService.getClass().getName(), providerService);
	}

	/** {@inheritDoc} */
	@Override
	public void run() {
		log.debug("[{}] Running", id);
		
		// init runs before the first pass. The loop is a do-while, so its body runs once even when
		// shutdown is already set.
		init();
        long lastFrameTs = 0L;
        int framesSent = 0;
        // awakend starts at 0, so the first pass always takes the interval sleep and opens a new
        // one-second window.
        long awakend = 0L;
        do {
    		//get the current frame 
    		if (srcFrame != null) {
    			if (log.isTraceEnabled()) {
    				log.trace("[{}] Key frame: {}", id, srcFrame.isKeyFrame());
    			}
    			//reset the frame quality
    			srcFrame.setQuality(0);
    			long frameTs = srcFrame.getTimeStamp();
    			log.trace("[{}] Current frames ts: {}", id, frameTs);
	    		//encode and write the frame to file or stream
    			encodeAndWrite(srcFrame);
    			//count the frames sent in the current second
    			framesSent++;
       			// The timestamp is read again after encodeAndWrite, so this shows the value the
       			// frame holds after encoding. frameTs is the value from before.
       			log.trace("[{}] Last frame ts: {} current modified ts: {}", new Object[]{id, lastFrameTs, srcFrame.getTimeStamp()});
    			lastFrameTs = frameTs;
    		}
    		//if we arent getting framerate of frames dont sleep because we need to catch up
    		if (framesSent >= fps || System.currentTimeMillis() - awakend >= 1000) {
    			//sleep for the interval and start a new second
                sleep(interval);
                // A window ends after fps frames or after 1000 ms, whichever comes first. While
                // under both limits with frames still queued, the loop runs without sleeping to
                // catch up.
                framesSent = 0;
    			awakend = System.currentTimeMillis();
    		} else if (pictureQueue.isEmpty()) {
    			//a small sleep to catch-up
                sleep(100);
			}
    		if (log.isTraceEnabled()) {
    			log.trace("[{}] Queue size {}", id, pictureQueue.size());
    		}
    		//get the next pciture from the queue
    		srcFrame = getNextPicture();
        } while (!shutdown);
	}

	@Override
	public void setupStreams() {
    	// Archive and live are independent, so one processor can open both outputs or neither.
    	if (archive) {
    		log.debug("[{}] Setting up archive stream", id);
    		setupFileOutput(width, height);
    	}
    	if (live) {
    		log.debug("[{}] Setting up live stream", id);
    		setupStreamingOutput(width, height);
    	}
    	
    	// This is only logged and setup still completes, but run() reads pictureQueue on every
    	// pass.
    	if (pictureQueue == null) {
    		log.warn("[{}] Picture queue was null", id);
    	}		
	}
	
	/**
	 * Sets up output stream for live broadcast
	 */
	public void setupStreamingOutput(int width, int height) {
		
		outputStream = new BroadcastStream(id);
		outputStream.setPublishedName(id);
		outputStream.setScope(scope);
		// A failed registration is only logged; the stream is still started and the encoder is
		// still set up.
		if (providerService.registerBroadcastStream(scope, id, outputStream)) {
			log.debug("[{}] Setting up broadcast stream provider - scope: {}", id, scope);
			IBroadcastScope bs = (BroadcastScope) providerService.getLiveProviderInput(scope, id, true);
			bs.setAttribute("_transient_publishing_stream", outputStream);
		} else {
			log.error("[{}] Could not register broadcast stream", id);
		}
		//start the output stream
		outputStream.start();
		
		// For example, id cam1_a.flv gives redfive:cam1_a.flv. The same string is set on
		// outputInfo for the handler registration and is used to open the container, so the two
		// must match.
		outputUrl = "redfive:" + id;
		
	    ISimpleMediaFile outputInfo = createOutputInfo(width, height);
	    //set the stream name as generated earlier
	    outputInfo.setURL(outputUrl);
	    //create the custom handler for dispatching to the broadcaster
	    outputHandler = new RTMPIoHandler(id) {
			@Override
			public void write(Message aMsg) throws InterruptedException {
				IRTMPEvent event = aMsg.getData();
				// Messages without data are skipped. Each dispatched event is released right after
				// dispatchEvent, so it must not be kept or reused past this call.
				if (event != null) {
	            	log.trace("[{}] Writing event to output stream: {}", RTSPProcessor.this.id, event);
	            	RTSPProcessor.this.outputStream.dispatchEvent(event);
	            	event.release();
				}
			}	    	
	    };
		//register as interface to creation of streams
	    red5Factory.registerStream(outputHandler, outputInfo);
	    
		//open the output container
	    IContainerFormat outFormat = IContainerFormat.make();
	    outFormat.setOutputFormat("flv", outputUrl, null);
	    outContainer = IContainer.make();
	    //open the output with the default flash audio and video codecs
	    int retval = outContainer.open(outputUrl, IContainer.Type.WRITE, outFormat);
		// Only a failed container open aborts setup. A failed coder open or header write below is
		// just logged.
		if (retval < 0)
		  throw new RuntimeException(String.format("[%s] Could not open output file", id));
		//start building the stream
		outStream = outContainer.addNewStream(0);
		outStreamCoder = outStream.getStreamCoder();
		//set our video out codec to the default flash (flv)
		//TODO is it safe to set this to flv always??
		outStreamCoder.setCodec(ICodec.ID.CODEC_ID_FLV1);
		//TODO we should also check to be non-zero
		//having qscale interfere with provided bitrate
		outStreamCoder.setFlag(IStreamCoder.Flags.FLAG_QSCALE, false);
		//set the desired bitrate for the outgoing stream
		outStreamCoder.setBitRate(bitrate);
		//use bitrate / fps as tolerance unless one was configured
		int tolerance = bitrateTolerance == 0 ? (bitrate / fps) : bitrateTolerance;
		// With no configured tolerance, the tolerance is bitrate / fps in integer division: 360000
		// at 15 fps gives 24000. In that case fps must be non-zero, or the division throws
		// ArithmeticException.
		log.debug("[{}] Setting bitrate tolerance to: {}", id, tolerance);
		outStreamCoder.setBitRateTolerance(tolerance);
		outStreamCoder.setPixelType(IPixelFormat.Type.YUV420P);
		//set height and width
		outStreamCoder.setHeight(height);
		outStreamCoder.setWidth(width);
		outStreamCoder.setGlobalQuality(0);
	    //setup the framerate
		IRational frameRate = IRational.make(1, fps);
		// The time base is one frame, e.g. 1/15 at 15 fps.
		outStreamCoder.setTimeBase(frameRate);

		log.debug("[{}] Output rational values - num: {} denom: {}", new Object[]{id, frameRate.getNumerator(), frameRate.getDenominator()});
		frameRate = null;

		//try and open the output stream
		retval = outStreamCoder.open();
		if (retval < 0) {
			log.warn("[{}] Could not open input decoder", id);
		}

		//write the file header
		retval = outContainer.writeHeader();
		if (retval < 0) {
			log.warn("[{}] Could not write file header", id);
		}		
	}
	
	/** {@inheritDoc} */
	@Override
	public void setBitrateTolerance(String bitrateTolerance) {
		// "0" clears the value, so the default formula is used. Blank or non-digit input is logged
		// and ignored. The value is static and applies to every RTSPProcessor.
		if ("0".equals(bitrateTolerance)) {
			log.debug("Using default bitrate tolerance formula");
			RTSPProcessor.bitrateTolerance = 0;
		} else if (!StringUtils.containsOnly(bitrateTolerance, "0123456789") || StringUtils.isBlank(bitrateTolerance)) {
			log.warn("Non-numeric value supplied for bitrate tolerance: {}", bitrateTolerance);
		} else {
			log.debug("Setting bitrate tolerance divisor: {}", bitrateTolerance);
			// A digit string above Integer.MAX_VALUE makes Integer.valueOf throw
			// NumberFormatException.
			RTSPProcessor.bitrateTolerance = Integer.valueOf(bitrateTolerance);
		}
	}	

}
