/*
 * Plain value object for one scheduled recording: the source to record, the file name to write,
 * and the start and end times in epoch milliseconds. Equality and hashing cover all four fields.
 */
package net.sourceforge.midevio.vo;

/**
 * Archive definition: a source recorded to a file between a start and an end time (epoch milliseconds).
 */
public class Archive {

	private Source source;

	private String fileName;

	private long startTime;

	private long endTime;

	public Source getSource() {
		return source;
	}

	public void setSource(Source source) {
		this.source = source;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	/**
	 * The four fields are combined with the usual multiply-by-31 scheme, and a null source or file
	 * name adds 0. Each long is folded to an int by XOR-ing its high and low 32 bits. Every field
	 * is mutable, so changing one after the archive is put in a hash set or map makes it
	 * unfindable.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((source == null) ? 0 : source.hashCode());
		result = prime * result + ((fileName == null) ? 0 : fileName.hashCode());
		result = prime * result + (int) (startTime ^ (startTime >>> 32));
		result = prime * result + (int) (endTime ^ (endTime >>> 32));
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
		Archive other = (Archive) obj;
		// Sources are compared with Source.equals, which checks url and id, and two null sources
		// count as equal.
		if (source == null ? other.source != null : !source.equals(other.source))
			return false;
		if (fileName == null ? other.fileName != null : !fileName.equals(other.fileName))
			return false;
		// The times must match to the millisecond, so the same source and file scheduled at
		// different times give unequal archives.
		return startTime == other.startTime && endTime == other.endTime;
	}

	@Override
	public String toString() {
		return "[Archive source=" + source + ", fileName=" + fileName + ", startTime=" + startTime + ", endTime=" + endTime + "]";
	}

}
