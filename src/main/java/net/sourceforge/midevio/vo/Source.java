package net.sourceforge.midevio.vo;

/**
 * Source definition: where a feed is read from and how its output is encoded.
 */
public class Source {

	private String url;

	private int width;

	private int height;

	private int bitrate;

	private long interval;

	private boolean live;

	private boolean archive;

	/**
	 * Returns the id of the feed read from the url; the same url gives the same id. It holds no "_", "/" or "\".
	 * 
	 * @return feed id
	 */
	public String getFeedId() {
		return (url == null) ? null : Integer.toHexString(url.hashCode());
	}

	/**
	 * Returns the source id: the feed id, "_", then the output settings.
	 * 
	 * @return source id
	 */
	public String getId() {
		StringBuilder sb = new StringBuilder(String.valueOf(getFeedId()));
		sb.append('_');
		sb.append(width);
		sb.append('x');
		sb.append(height);
		sb.append('x');
		sb.append(bitrate);
		sb.append('x');
		sb.append(interval);
		return sb.toString();
	}

	public boolean isHTTP() {
		return url != null && (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://"));
	}

	public boolean isRTSP() {
		return url != null && url.toLowerCase().startsWith("rtsp://");
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getBitrate() {
		return bitrate;
	}

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	public long getInterval() {
		return interval;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public boolean isLive() {
		return live;
	}

	public void setLive(boolean live) {
		this.live = live;
	}

	public boolean isArchive() {
		return archive;
	}

	public void setArchive(boolean archive) {
		this.archive = archive;
	}

	@Override
	public int hashCode() {
		return getId().hashCode();
	}

	/**
	 * Equal means the same id: the same url and output settings.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Source other = (Source) obj;
		return (url == null ? other.url == null : url.equals(other.url)) && getId().equals(other.getId());
	}

	@Override
	public String toString() {
		return "[Source id=" + getId() + ", url=" + url + ", live=" + live + ", archive=" + archive + "]";
	}

}
