package net.sourceforge.midevio.job;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.TimerTask;

import net.sourceforge.midevio.Registry;
import net.sourceforge.midevio.service.ArchiveService;
import net.sourceforge.midevio.util.TimeUtil;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.mina.core.buffer.IoBuffer;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.util.FileUtil;
import org.slf4j.Logger;

/**
 * Runs as a timed task and downloads images from a web server.
 */
public class ImageGrabber extends TimerTask {

	private static Logger log = Red5LoggerFactory.getLogger(ImageGrabber.class, "imux");

    // application user agent we'll alias ourselves
    private final static String userAgent = "Mozilla/4.0 (compatible; Infrared5 Image Grabber)";
    
	// connection timeout for the image requests
	private static int requestTimeout = 2000;

	// id of this task
	private String id;
	
	// archive sub/folder
	private String dir;
	
	// url to download
	private String url;
  
    // the image file currently being written
    private volatile FileChannel img = null;

    // time of the last successful request
    private long lastRequestTime = System.currentTimeMillis();

    /** {@inheritDoc} */
    @Override
    public void run() {
    	// skip if a previous write is still in progress
    	if (img != null) {
    		// A non-null img means the previous tick is still writing. The field is volatile so
    		// timer and shutdown threads see the same value.
    		return;
    	}

    	// The directory is resolved and created only once. A value given through setDir is used as
    	// is and never created here.
    	if (dir == null) {
    		// get our folder
    		StringBuilder sb = new StringBuilder(ArchiveService.getArchiveRootPath());
    		// No separator is added between the root and the id, and images go to dir + "/" +
    		// millis + ".jpg".
    		sb.append(id);
    		dir = sb.toString();
    		log.debug("[{}] Work directory: {}", id, dir);
    		// create the snapshot (jpg) output directory
        	File tmp = new File(dir);
        	if (!tmp.exists()) {
        		try {
					FileUtil.makeDirectory(dir, true);
				} catch (Exception ex) {
					log.warn("", ex);
				}
        	}
        	tmp = null;
		}

    	// create the update http client
    	HttpClient client = new HttpClient();
    	// requestTimeout is static, so setRequestTimeout on any grabber changes it for all of
    	// them. It only bounds connection setup, not the body read.
    	client.getHttpConnectionManager().getParams().setConnectionTimeout(requestTimeout);
    	HttpClientParams params = client.getParams();
    	params.setParameter("http.useragent", userAgent);
    	// strict transfer / chunk encoding
    	params.setParameter("http.protocol.strict-transfer-encoding", Boolean.TRUE);
    	// setup the get request
    	HttpMethod method = new GetMethod(url);
    	method.addRequestHeader("Connection", "keep-alive");
    	method.addRequestHeader("Accept", "image/png,image/gif,image/jpeg,image/jpg");
    	method.addRequestHeader("Accept-Encoding", "gzip,deflate");
    	// add the "If-Modified-Since" header
    	method.addRequestHeader("If-Modified-Since", TimeUtil.getGMTStringForHTTP(lastRequestTime));
    	// don't follow any redirects
    	method.setFollowRedirects(false);
        // try / finally will make sure we close the file
        try {
        		int code = client.executeMethod(method);
            	log.debug("[{}] HTTP response code: {}", id, code);
            	// if its not a 200 then move on
            	if (code == 200) {
            		// set last updated time
            		lastRequestTime = System.currentTimeMillis();
            		InputStream httpStream = null;
            		// use a streamed buffer to capture the image bytes
    				IoBuffer buf = IoBuffer.allocate(12000);
    				buf.setAutoExpand(true);
    				log.trace("Buffer size: {}", buf.capacity());
    				// create a new file for this update
    				img = new RandomAccessFile(dir +'/'+ System.currentTimeMillis() +".jpg", "rwd").getChannel();
    				FileLock lock = null;
    				try {
    					// A null lock means another process holds the file; the write still goes
    					// ahead. A lock already held in this JVM throws
    					// OverlappingFileLockException and the image is skipped.
    					lock = img.tryLock();
            			if (lock == null) {
            				log.debug("[{}] File lock for {} was null", id, img);
            			} else {
            				log.trace("[{}] Lock - valid: {} shared: {}", new Object[] {id, lock.isValid(), lock.isShared()});
            			}
            			// get the input stream
            			httpStream = method.getResponseBodyAsStream();
            			// read bytes
            			int read;
            			byte[] bytes = new byte[16];
            			while ((read = httpStream.read(bytes)) != -1) {
            				buf.put(bytes, 0, read);
            				log.trace("Position: {}", buf.position());
            			}
            			// flip buffer ready for writing
            			buf.flip();
            			// write the image
            			int written = img.write(buf.buf());
                		log.debug("{} bytes written", written);
                		buf.clear();
					} catch (OverlappingFileLockException lockException) {
						// another thread holds the lock
    				} catch (Exception ex) {
    					log.warn("[{}] Error writing http stream into image file", id, ex);
    					log.error("Error writing http stream into image file", ex);
    				} finally {
    					if (httpStream != null) {
							// An IOException from this close escapes the inner finally and is
							// caught by the outer IOException handler.
							httpStream.close();
    					}
    					if (buf != null) {
    						buf.free();
    					}
            			if (lock != null) {
	    					// release again
	    					lock.release();
            			}
					}
            	} else {
            		log.warn("[{}] Unsupported HTTP status code: {}", id, code);
            	}                	
        } catch (HttpException he) {
            log.error("Http error connecting to {}", url, he);
        } catch (IOException ioe) {
            log.error("Unable to connect to {}", url, ioe);
        } catch (Exception ex) {
        	log.error("Error", ex);
		} finally {
			// Closing and clearing img here is what lets the next tick run. It happens even after
			// HTTP or write errors.
			if (img != null) {
				// close the open file
				log.debug("[{}] Closing image file", id);
				try {
					img.close();
				} catch (IOException e) {
					log.error("[{}] Error closing", id, e);
				}
				img = null;
			}
			if (method != null) {
				// release the connection
				method.releaseConnection();
			}
		}
    }
    
	/**
	 * Sets the request timeout
	 * 
	 * @param requestTimeout		Request timeout
	 */
	public void setRequestTimeout(int requestTimeout) {
		ImageGrabber.requestTimeout = requestTimeout;
	}
	
	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}
	
    /**
	 * @param dir
	 */
	public void setDir(String dir) {
		this.dir = dir;
	}
	
    /**
     * @return the dir
     */
    public String getDir() {
		return dir;
	}
    
    /**
     * @param url the url to set
     */
    public void setUrl(String url) {
		this.url = url;
	}
	
    /**
     * Closes the image file and stops the task.
     */
    public void shutdown() {
    	log.debug("[{}] Shutting down", id);
        FileLock lock = null;
        try {
        		//release the file lock if it exists
        		lock = img.tryLock();
        		if (lock == null) {
        			log.debug("[{}] File lock for {} was null", id, img);
        		} else {
        			log.trace("[{}] Lock - valid: {} shared: {}", new Object[] {id, lock.isValid(), lock.isShared()});
        			// only attempt a close if the channel is still open
    				if (img.isOpen()) {
            			log.debug("[{}] File was open, attempting to close", id);
            			// close the open file
        				img.close();
    				}
    				img = null;
        		}
        } catch (Exception ex) {
        	log.warn("[{}] Error with lock", id, ex);
        } finally {
        	if (lock != null) {
				try {
					// release again
					lock.release();
				} catch (IOException e) {
		        	log.warn("[{}] Error with lock release", id, e);
				}
        	}
        }
        // cancel task
    	this.cancel();
        // unregister
        Registry.unregister(this);
    }
    
	/** {@inheritDoc} */
    @Override
    public int hashCode() {
    	final int prime = 31;
    	int result = 1;
    	// Identity is the id alone, so two grabbers with the same id are equal whatever their url
    	// or dir.
    	result = prime * result + ((id == null) ? 0 : id.hashCode());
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
    	ImageGrabber other = (ImageGrabber) obj;
    	if (id == null) {
    		if (other.id != null)
    			return false;
    	} else if (!id.equals(other.id))
    		return false;
    	return true;
    }

}
