// Replacement for Xuggler's IContainerFormat, handing on to FFmpeg through org.bytedeco:ffmpeg.
package com.xuggle.xuggler;

import static org.bytedeco.ffmpeg.global.avformat.av_find_input_format;
import static org.bytedeco.ffmpeg.global.avformat.av_guess_format;
import static org.bytedeco.ffmpeg.global.avutil.AVERROR_DEMUXER_NOT_FOUND;
import static org.bytedeco.ffmpeg.global.avutil.AVERROR_MUXER_NOT_FOUND;

import org.bytedeco.ffmpeg.avformat.AVInputFormat;
import org.bytedeco.ffmpeg.avformat.AVOutputFormat;

/**
 * Names the demuxer or muxer an IContainer uses.
 */
public class IContainerFormat {

	private AVInputFormat input;

	private AVOutputFormat output;

	private IContainerFormat() {
	}

	public static IContainerFormat make() {
		return new IContainerFormat();
	}

	/**
	 * Picks a demuxer by its short name, e.g. "rtsp". Negative when FFmpeg has none by that name.
	 */
	public int setInputFormat(String name) {
		AVInputFormat f = av_find_input_format(name);
		input = f == null || f.isNull() ? null : f;
		return input == null ? AVERROR_DEMUXER_NOT_FOUND : 0;
	}

	/**
	 * Picks a muxer by short name, else by the url's extension, else by mime type. Negative when
	 * none matches.
	 */
	public int setOutputFormat(String name, String url, String mimeType) {
		AVOutputFormat f = av_guess_format(name, url, mimeType);
		output = f == null || f.isNull() ? null : f;
		return output == null ? AVERROR_MUXER_NOT_FOUND : 0;
	}

	AVInputFormat inputFormat() {
		return input;
	}

	AVOutputFormat outputFormat() {
		return output;
	}
}
