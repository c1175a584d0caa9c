// Replacement for Xuggler's SimpleMediaFile, handing on to FFmpeg through org.bytedeco:ffmpeg.
package com.xuggle.xuggler;

/**
 * Holds the description of a media stream.
 */
public class SimpleMediaFile implements ISimpleMediaFile {

	private boolean hasAudio;

	private boolean hasVideo;

	private int videoWidth;

	private int videoHeight;

	private ICodec.ID videoCodec = ICodec.ID.CODEC_ID_NONE;

	private String url;

	@Override
	public void setHasAudio(boolean hasAudio) {
		this.hasAudio = hasAudio;
	}

	@Override
	public void setHasVideo(boolean hasVideo) {
		this.hasVideo = hasVideo;
	}

	@Override
	public void setVideoWidth(int width) {
		this.videoWidth = width;
	}

	@Override
	public void setVideoHeight(int height) {
		this.videoHeight = height;
	}

	@Override
	public void setVideoCodec(ICodec.ID codec) {
		this.videoCodec = codec;
	}

	@Override
	public void setURL(String url) {
		this.url = url;
	}

	@Override
	public String getURL() {
		return url;
	}

	@Override
	public String toString() {
		return "SimpleMediaFile[url=" + url + ", video=" + hasVideo + " " + videoWidth + "x"
				+ videoHeight + " " + videoCodec + ", audio=" + hasAudio + "]";
	}
}
