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
 * ImageProcessor
 * Encodes queued pictures and outputs a local stream and / or a file.
 */
public class ImageProcessor extends Processor implements Runnable {

	/**
	 * Shared by all instances. 0 means derive the tolerance as bitrate / fps when each stream is
	 * set up.
	 */
	protected static int bitrateTolerance;
	
	static {
        // Runs once per class load, filling the shared service only if nothing set it earlier.
        if (providerService == null) {
        	providerService = (IProviderService) Application.getBean("providerService");
        }	
	}
	
	public ImageProcessor() {
		
	}	
	
	public ImageProcessor(Source source) {
		super(source);
	}	

	/**
	 * Encodes queued pictures until shut down.
	 */
	@Override
	public void run() {
		log.debug("[{}] Running", id);
		init();
		long lastFrameTs = 0L;
		// Runs at least once, so one interval passes even if shutdown is already set. A null
		// picture skips encoding.
		do {
			// main encode loop
			if (srcFrame != null) {
    			// Read before encoding so the trace can compare it with the timestamp afterwards.
    			long frameTs = srcFrame.getTimeStamp();
    			log.trace("Current frames ts: {}", frameTs);
				encodeAndWrite(srcFrame);
    			log.trace("[{}] Last frame ts: {} current modified ts: {}", new Object[] { id, lastFrameTs, srcFrame.getTimeStamp() });
    			lastFrameTs = frameTs;			
			}
			// sleep until we're ready for the next frame
			sleep(interval);
			if (log.isDebugEnabled()) {
    			log.debug("[{}] Queue size after interval {}", id, pictureQueue.size());
			}
			srcFrame = getNextPicture();
		} while (!shutdown);

	}
	
	/**
	 * Setting up output stream
	 */
	@Override
	public void setupStreams() {
		if (archive) {
			setupFileOutput(width, height);
		}
		if (live) {
			setupStreamingOutput(width, height);
		}		
	}
	
	/**
	 * Setup Xuggler output and Red5 stream and handler
	 *  
	 * @param width
	 * @param height
	 */
	public void setupStreamingOutput(int width, int height) {
		// setup output stream
		outputStream = new BroadcastStream(id);
		outputStream.setPublishedName(id);
		outputStream.setScope(scope);
		if (providerService.registerBroadcastStream(scope, id, outputStream)) {
			// create the scope
			IBroadcastScope bs = (BroadcastScope) providerService.getLiveProviderInput(scope, id, true);
			bs.setAttribute("_transient_publishing_stream", outputStream);
		} else {
			log.error("[{}] Could not register broadcast stream", id);
		}
		// Started even when registration failed above.
		outputStream.start();
	
        // create the output url
		// we use red5 stream handling for this one
		outputUrl = "redfive:" + id;
		
        // Enables query of streams via Red5
		ISimpleMediaFile outputInfo = createOutputInfo(width, height);
		// Must match the URL the container opens below, so the registered handler receives the
		// container's output.
		outputInfo.setURL(outputUrl);
    	    	
    	// hook up handler to red5; only video data is streamed
    	outputHandler = new RTMPIoHandler(id) {
    		
    		@Override
    		public void write(Message msg) throws InterruptedException {
    	        // get the event from the message
    	        IRTMPEvent event = msg.getData();
    	        // Messages without data are dropped. Each dispatched event is released here.
    	        if (event != null) {
    	        	log.trace("[{}] Writing event to output stream: {}", ImageProcessor.this.id, event);
    	        	ImageProcessor.this.outputStream.dispatchEvent(event);
    	            // release the event after we've output it
    	            event.release();
    	        }
    		}
    		
    	};
    	
    	// register the fake stream
    	red5Factory.registerStream(outputHandler, outputInfo);
	
		// setup the output container
        IContainerFormat outFormat = IContainerFormat.make();
        outFormat.setOutputFormat("flv", outputUrl, null);
		// The stream has to be registered with red5Factory before this open on the same "redfive:"
		// URL.
		outContainer = IContainer.make();
        // open the container
        int retval = outContainer.open(outputUrl, IContainer.Type.WRITE, outFormat);

        // terminate if we didn't work
        if (retval < 0) {
        	throw new RuntimeException("Could not open output file");
        }			
		
        // Add a new stream to the container
        outStream = outContainer.addNewStream(0);

        // Get container stream coder and set it up
        outStreamCoder = outStream.getStreamCoder();
        outStreamCoder.setCodec(ICodec.ID.CODEC_ID_FLV1);
        outStreamCoder.setFlag(IStreamCoder.Flags.FLAG_QSCALE, false);
        outStreamCoder.setBitRate(bitrate);
        // Integer division, for example a bitrate of 256000 at 15 fps gives 17066. With the
        // default of 0, an fps of 0 throws ArithmeticException.
        int tolerance = (bitrateTolerance == 0) ? bitrate / fps : bitrateTolerance;
        log.debug("Setting bitrate tolerance to: {}", tolerance);	
        outStreamCoder.setBitRateTolerance(tolerance);
        // A group size of 1 makes every picture a keyframe.
        outStreamCoder.setNumPicturesInGroupOfPictures(1);
        outStreamCoder.setPixelType(IPixelFormat.Type.YUV420P);
        outStreamCoder.setHeight(height);
        outStreamCoder.setWidth(width);
        outStreamCoder.setGlobalQuality(0);
        // The time base is one frame, for example 1/15 at 15 fps.
        IRational frameRate = IRational.make(1, fps);
        outStreamCoder.setTimeBase(frameRate);
        log.debug("[{}] Output rational values - num: {} denom: {}", new Object[] { id, frameRate.getNumerator(), frameRate.getDenominator() });
        frameRate = null;

        retval = outStreamCoder.open();
        // Failures here and at the header are only logged, and setup continues.
        if (retval < 0) {
        	log.warn("[{}] Could not open input decoder", id);
        }

        // write the container header
        retval = outContainer.writeHeader();
        if (retval < 0) {
        	log.warn("[{}] Could not write file header", id);
        }
        		
	} 

	/** {@inheritDoc} */
	@Override
	public void setBitrateTolerance(String bitrateTolerance) {
		if ("0".equals(bitrateTolerance)) {
			log.debug("Using default bitrate tolerance formula");
			ImageProcessor.bitrateTolerance = 0;
		} else if (!StringUtils.containsOnly(bitrateTolerance, "0123456789") || StringUtils.isBlank(bitrateTolerance)) {
			log.warn("Non-numeric value supplied for bitrate tolerance: {}", bitrateTolerance);
		} else {
			log.debug("Setting bitrate tolerance divisor: {}", bitrateTolerance);	
			// Only digit strings reach here. A value beyond int range throws
			// NumberFormatException.
			ImageProcessor.bitrateTolerance = Integer.valueOf(bitrateTolerance);
		}
	}
	
}
