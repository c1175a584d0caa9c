// Replacement for Xuggler's ISimpleMediaFile, handing on to FFmpeg through org.bytedeco:ffmpeg.
package com.xuggle.xuggler;

/**
 * A plain description of a media stream: its url and video settings.
 */
public interface ISimpleMediaFile {

	void setHasAudio(boolean hasAudio);

	void setHasVideo(boolean hasVideo);

	void setVideoWidth(int width);

	void setVideoHeight(int height);

	void setVideoCodec(ICodec.ID codec);

	void setURL(String url);

	String getURL();
}
