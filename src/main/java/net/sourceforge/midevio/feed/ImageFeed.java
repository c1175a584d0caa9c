package net.sourceforge.midevio.feed;

import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.video.ConverterFactory;
import com.xuggle.xuggler.video.IConverter;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Timer;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;

import net.sourceforge.midevio.Application;
import net.sourceforge.midevio.Registry;
import net.sourceforge.midevio.job.ImageGrabber;
import net.sourceforge.midevio.service.ArchiveService;

import org.apache.commons.lang.StringUtils;
import org.red5.server.api.scheduling.IScheduledJob;
import org.red5.server.api.scheduling.ISchedulingService;
import org.red5.server.util.FileUtil;
import org.red5.server.util.PropertyConverter;

/**
 * Image-based feed-to-file-system processor
 *  
 */
public class ImageFeed extends Feed implements Runnable {

	/**
	 * Sleep duration when no observers are subscribed
	 */
	protected static long noObserversSleepDuration = 500L;
	
	/**
	 * Sleep duration when no data available
	 */
	protected static long noDataSleepDuration = 100L;

	/**
	 * Timer for archived grabber processing
	 */
	private static Timer executor = new Timer(true);
	
	/**
	 * Image grabber
	 */
	private ImageGrabber grabber;	
	
	/**
	 * Image cleaner job name
	 */
	private String cleanerJobName;
	
	/**
	 * Interval between grabs
	 */
	private long interval;
	
	/**
	 * Root directory
	 */
	protected String dir;
	
	/**
	 * Setup feed.
	 */
	@Override
	public void init() {
		//setup input and output
		setupInput();
		//get the scheduling service
		ISchedulingService scheduler = Application.getSchedulingService();
		//create a job name for cleaning up old screen shot images
		cleanerJobName = scheduler.addScheduledJob(300000, new CleanerJob());		
		//flag as initialized
		state = FeedState.INITIALIZED;
	}
	
	/**
	 * Feed processing
	 */
	public void run() {
		// change the state
		state = FeedState.RUNNING;
		JPGImageFileFilter jpgImageFilter = new JPGImageFileFilter();		
		IVideoPicture inFrame = null;
		long lastImageTs = 0L;		
		do {
			log.trace("Do loop..");
		    // get the root directory of this feed
		    File imageDir = new File(dir);
		    // get the images
		    File[] images = imageDir.listFiles(jpgImageFilter);
		    // if there are images
		    if (images != null && images.length > 0) {
		        // Oldest first, so the first file newer than lastImageTs is the oldest one not yet
		        // handled.
		        Arrays.sort(images, new Comparator<File>() {
		            public int compare(File f1, File f2) {
		                // modified last ascending		            	
		                return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
		            }
		        });		        
				//find and check the last image processed
		        File image = null;
		        if (log.isTraceEnabled()) {
		        	// when tracing print out image order and timestamp
			        for (File f : images) {
			        	log.trace("[{}] File: {} Ts: {}", new Object[]{id, f.getName(), f.lastModified()});
			        }			        
		        }
				// cycle through the files looking for a match
				for (File tmpFile : images) {
					long tmpTs = tmpFile.lastModified();
					// Strictly newer. Another file with the same modification time as the last
					// handled one is never picked up.
					if (tmpTs > lastImageTs) {
						image = tmpFile;
						break;
					}
				}
				
				FileChannel channel = null;
				BufferedImage bufferedImage = null;								
				if (image != null) {
					boolean badImage = false;					
					try {
						//get a channel
						channel = new RandomAccessFile(image, "rw").getChannel();
						//see if we can lock the image
						FileLock lock = null;
						try {
							// The lock only checks that no other process is writing the file. It
							// is released in finally, before the read.
							lock = channel.tryLock();
							if (lock == null) {
								// Inside the do-while, continue jumps to the shutdown check and
								// retries at once without sleeping. The outer finally still closes
								// the channel.
								continue;
							} else {
								// we were able to lock this file
								log.trace("Lock - valid: {} shared: {}", lock.isValid(), lock.isShared());	       
							}
				        } catch (OverlappingFileLockException err) {
				        	// an overlapping lock on the file is already held within this JVM
				        	log.debug("[{}] Image file is locked, will try again", id);
				        	// continue and hope lock is released before next loop
				        	continue;
				        } finally {
				        	if (lock != null) {
				        		log.trace("[{}] Releasing file lock", id);
				        		// release our lock
				        		lock.release();
				        	}
				        }
						log.trace("[{}] Reading captured image", id);
						//read the channel					
						bufferedImage = ImageIO.read(Channels.newInputStream(channel));
						//check to see if the newly read image is valid.
						if (bufferedImage != null) {
							// set the current grabbed image (encode it)
							inFrame = encodeImage(bufferedImage);
							// check if the image is decoded
							if (inFrame.isComplete()) {
								// Observable only notifies after setChanged.
								setChanged();
								// notify all observers
								notifyObservers(inFrame);
							}
							if (inFrame != null) {
								inFrame.delete();
								inFrame = null;
							}
							// Re-reads the file time rather than using tmpTs.
							lastImageTs = image.lastModified();
						} else {
							// no reader takes this format, so it is removed like an invalid image
							badImage = true;
						}					
					} catch (ArrayIndexOutOfBoundsException aobe) {
						// unable to determine bits per sample
						log.debug("[{}] Invalid image", id, aobe);
						// mark for deletion
						badImage = true;
					} catch (IIOException iioe) {
						// Undecodable files are deleted because lastImageTs never moves past them,
						// and they would otherwise be picked forever.
						log.warn("[{}] Image seems to be invalid, {} will be removed", id, image.getName());
						log.debug("[{}] Invalid image", id, iioe);
						// mark for deletion
						badImage = true;
					} catch (IOException ioe) {	
						// Not marked bad. The file stays and is retried on the next pass.
						log.error("[{}] Problem reading source image", id, ioe);
					} finally {
						if (channel != null) {		
							log.trace("[{}] Closing file channel", id);
							try {
								channel.close();
							} catch (IOException e) {
							}
							channel = null;
						}
					}
					// delete the bad image right away
					if (badImage) {
						if (!image.delete()) {
							log.info("[{}] Image file: {} could not be removed", id, image.getName());
							// Falls back to removal when the JVM exits.
							image.deleteOnExit();
						}
					}			
				}
			} else {
				// sleep since there are no images
				log.debug("[{}] Sleeping due to lack of packets", id);
				// Only pauses when the directory is missing or holds no jpg files. Interrupts are
				// ignored, so only the shutdown flag ends the loop.
				try {
					Thread.sleep(noDataSleepDuration);
				} catch (InterruptedException e) {
				}
			}			    
		} while (!shutdown);		
		log.debug("[{}] Feed run loop exited", id);
		// get the scheduling service
		log.debug("[{}] Removing image clean up job", id);
		// The cleaner job lives as long as this loop. It is removed only after run returns.
		ISchedulingService scheduler = Application.getSchedulingService();
		// remove our clean up job		
		scheduler.removeScheduledJob(cleanerJobName);
	}	

	/**
	 * Setup the input on the grabber if it isn't already
	 */
	private void setupInput() {
		if (dir == null) {
	        // No separator is added, so the archive root must end with one. For example,
	        // "/archive/" plus "cam1" gives "/archive/cam1". A preset dir skips this.
	        StringBuilder sb = new StringBuilder(ArchiveService.getArchiveRootPath());
	        sb.append(id);
	        dir = sb.toString();	        
	        File tmp = new File(dir);
	        if (!tmp.exists()) {
	            try {
					// A failure is only logged. listFiles then returns null and run keeps
					// sleeping.
					FileUtil.makeDirectory(dir, true);
				} catch (Exception ex) {
					log.warn("", ex);
				}
	        } 
	        tmp = null;
		}
		
		// see if we need to create a new input grabber
		grabber = Registry.getImageGrabber(id);		
		// if there is no grabber, create one
		if (grabber == null) {
			// The interval must be greater than zero: Timer.schedule with a period throws
			// IllegalArgumentException otherwise. The static Timer runs all grabbers on one daemon
			// thread.
			grabber = new ImageGrabber();
			grabber.setId(id);			
			grabber.setUrl(url);
	        // start after half a second
	        executor.schedule(grabber, 500L, interval);			
			// register the grabber
			Registry.register(id, grabber);			
		}
	}
	
    /**
     * Encodes an image into an IVideoPicture (using Xuggler).
     * 
     * @param originalImage
     */
    public IVideoPicture encodeImage(BufferedImage originalImage) {
        // xuggler only works with 3 byte bgr images, so first convert to that format
        BufferedImage worksWithXugglerBufferedImage = convertToType(originalImage, BufferedImage.TYPE_3BYTE_BGR);
    	// the converter that converts a buffered image into an IVideoPicture
        IConverter converter = ConverterFactory.createConverter(worksWithXugglerBufferedImage, IPixelFormat.Type.YUV420P);
        // timestamp
    	long now = System.currentTimeMillis();    	    	
    	// set
    	if (firstFrameTs == -1L) {
    		// set the first timestamp
    		firstFrameTs = now;
    	}
    	// delta between frames    	
    	long timeStamp = (now - firstFrameTs) * 1000;
        // the encoded image
        IVideoPicture outFrame = converter.toPicture(worksWithXugglerBufferedImage, timeStamp);                    
      	// set the quality and key frame
        outFrame.setQuality(0);
        // The timestamp is in microseconds since the first encoded frame. For example, 2500 ms
        // later gives 2500000. Every frame is a key frame, so each decodes on its own.
        outFrame.setKeyFrame(true);
        return outFrame;
    }
	
    /**
     * Converts a given image to a new type.
     * <br>
     * 
     * @param sourceImage
     * @param targetType
     */
    public BufferedImage convertToType(BufferedImage sourceImage, int targetType) {
      BufferedImage image;
      // if the source image is already the target type, return the source image
      if (sourceImage.getType() == targetType) {
        // The same instance is returned, not a copy, when the type already matches.
        image = sourceImage;
      // otherwise create a new image of the target type and draw the new 
      // image
      } else {
        // Same size as the source. Drawing converts the pixels into the target type.
        image = new BufferedImage(sourceImage.getWidth(), sourceImage.getHeight(), targetType);
        Graphics g = image.getGraphics();
        g.drawImage(sourceImage, 0, 0, null);
        g.dispose();        
      }
      return image;
    }	

	public long getInterval() {
		return interval;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}
	
	public ImageGrabber getGrabber() {
		return grabber;
	}

	/**
	 * Setter for duration of no observers (numeric values are milliseconds, others are parsed as a time definition)
	 * 
	 * @param timeDef
	 */
	@Override
	public void setNoObserversSleepDuration(String timeDef) {
		if (StringUtils.isNumeric(timeDef)) {
			// These durations are static, so this changes them for every ImageFeed. Digits alone
			// are taken as milliseconds: "500" means 500 ms.
			noObserversSleepDuration = Long.valueOf(timeDef);
		} else {
			// Other values are converted as a time definition in seconds, then multiplied by 1000
			// for milliseconds.
			noObserversSleepDuration = PropertyConverter.convertStringToTimeSeconds(timeDef) * 1000;
		}
		log.debug("No observer sleep: {} ms", noObserversSleepDuration);
    }

	/**
	 * Setter for duration of no data available (numeric values are milliseconds, others are parsed as a time definition)
	 * 
	 * @param timeDef
	 */
	@Override
	public void setNoDataSleepDuration(String timeDef) {
		if (StringUtils.isNumeric(timeDef)) {
			// The value is static and shared by every ImageFeed.
			noDataSleepDuration = Long.valueOf(timeDef);
		} else {
			noDataSleepDuration = PropertyConverter.convertStringToTimeSeconds(timeDef) * 1000;
		}
		log.debug("No data sleep: {} ms", noDataSleepDuration);
    }
	
	@Override
	public void shutdown() {
		if (grabber != null) {
			grabber.shutdown();
			// Timer.purge only drops tasks that are already cancelled from the queue.
			executor.purge();
		}
		super.shutdown();
		// Set last, after Feed.shutdown has unregistered the feed and its processors.
		state = FeedState.SHUTDOWN;
	}	

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (interval ^ (interval >>> 32));
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		return result;
	}

	/**
	 * Unlike Feed, interval also counts here. The id is still ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ImageFeed other = (ImageFeed) obj;
		if (interval != other.interval)
			return false;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("[ImageFeed");
		sb.append(" url=");
		sb.append(url);
		sb.append(",interval=");
		sb.append(interval);
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * Implements JPG image filename filter used in a loop to peep images out of directory
	 */
	protected final static class JPGImageFileFilter implements FilenameFilter {
		// accept only files with the extension jpg, in any case
		public boolean accept(File dir, String name) {
			// Only names ending in ".jpg" in any case are accepted. ".jpeg" files are ignored,
			// both by run and by the cleaner.
			return name.toLowerCase().endsWith(".jpg");
		}
	}
	
	/**
	 * Job that cleans old files from the directory
	 */
	private final class CleanerJob implements IScheduledJob {
		// filters out files matching the pattern
	    private JPGImageFileFilter jpgImageFilter = new JPGImageFileFilter();
	    
		/**
		 * Deletes jpg files
		 */
		@Override
		public void execute(ISchedulingService service) {
			log.trace("Cleaner running... {}", id);
		    // get the root directory of this feed
		    File imageDir = new File(dir);
		    // get the images
		    File[] images = imageDir.listFiles(jpgImageFilter);
		    // if there are images
		    if (images != null && images.length > 0) {
		        Arrays.sort(images, new Comparator<File>() {
		            // modified last ascending
		            public int compare(File f1, File f2) {
		                return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
		            }
		        });
		        
		        // Files last modified at least 300000 ms (5 minutes) ago are deleted, whether or
		        // not run has handled them. Sorting lets the first newer file end the loop.
		        long now = System.currentTimeMillis();
		        // image files
		        for (File image : images) {
		        	//get the last modification time
		        	long tsDif = now - image.lastModified();
		        	// check it so that we don't delete incomplete images		        	
		        	if (tsDif < 300000) {
		        		// remaining images are newer
		        		break;
		        	} else {
		        		// attempt to delete the file
		        		if (!image.delete()) {
		    				log.warn("Image file: {} could not be removed", image.getName());
		        			image.deleteOnExit();
		        		} else {
		        			log.debug("Image {} deleted", image.getName());
		        		}
		        	}
		        }
		    }				
		}
	}	
	
}
