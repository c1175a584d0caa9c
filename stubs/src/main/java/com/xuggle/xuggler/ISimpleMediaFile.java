// Replacement for Xuggler's ISimpleMediaFile, handing on to FFmpeg through org.bytedeco:ffmpeg.
package com.xuggle.xuggler;

/**
 * A plain description of a media stream: its url and video settings.
 */
public interface ISimpleMediaFile {

	void setHasAudio(boolean hasAudio);

	boolean hasAudio();

	void setHasVideo(boolean hasVideo);

	boolean hasVideo();

	void setVideoWidth(int width);

	int getVideoWidth();

	void setVideoHeight(int height);

	int getVideoHeight();

	void setVideoCodec(ICodec.ID codec);

	ICodec.ID getVideoCodec();

	void setURL(String url);

	String getURL();
}
