// Replacement for Xuggler's IRational, handing on to FFmpeg through org.bytedeco:ffmpeg.
package com.xuggle.xuggler;

import static org.bytedeco.ffmpeg.global.avutil.AV_NOPTS_VALUE;
import static org.bytedeco.ffmpeg.global.avutil.av_rescale;

import org.bytedeco.ffmpeg.avutil.AVRational;

/**
 * A fraction num/den, used for time bases and frame rates.
 */
public class IRational {

	private final int num;

	private final int den;

	IRational(int num, int den) {
		this.num = num;
		this.den = den;
	}

	public static IRational make(int num, int den) {
		return new IRational(num, den);
	}

	public int getNumerator() {
		return num;
	}

	public int getDenominator() {
		return den;
	}

	/**
	 * Converts a value counted in this time base into one counted in otherBase, rounding to the
	 * nearest (av_rescale). AV_NOPTS_VALUE and invalid bases give the value back unchanged.
	 */
	public long rescale(long value, IRational otherBase) {
		long a = (long) getNumerator() * otherBase.getDenominator();
		long b = (long) getDenominator() * otherBase.getNumerator();
		if (value == AV_NOPTS_VALUE || a <= 0 || b <= 0) {
			return value;
		}
		return av_rescale(value, a, b);
	}

	@Override
	public String toString() {
		return getNumerator() + "/" + getDenominator();
	}

	// the FFmpeg struct for this fraction
	AVRational av() {
		return new AVRational().num(getNumerator()).den(getDenominator());
	}

	// a copy of an FFmpeg fraction
	static IRational of(AVRational r) {
		return new IRational(r.num(), r.den());
	}

	// the fraction reduced to lowest terms
	IRational reduce() {
		long n = getNumerator(), d = getDenominator();
		long a = Math.abs(n), b = Math.abs(d);
		while (b != 0) {
			long t = a % b;
			a = b;
			b = t;
		}
		return a > 1 ? new IRational((int) (n / a), (int) (d / a)) : this;
	}
}
