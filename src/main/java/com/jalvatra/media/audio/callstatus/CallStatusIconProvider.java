/*
 * Derives call-quality and encryption icons from a text call report. parseReport scans the report
 * line by line: a MOS line sets the score and whether quality is known, and an SRTP line sets the
 * encryption flag. getQualityIcon maps the stored score to a drawable through a shared table of
 * score ranges, and getEncryptionIcon picks one of two drawables from the flag.
 */
package com.jalvatra.media.audio.callstatus;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.R;

public class CallStatusIconProvider implements CallStatusIcons {
	private boolean qualityKnown;
	private boolean encrypted;
	
	/**
	 * Shared by all instances and filled once by the static initializer. Ranges are half-open
	 * [min, max) and searched in order, so 3.1 maps to very good and 3.09 to poor; scores below 0
	 * or at or above 4.5 match none.
	 */
	private static final List<MosRange> ranges = new ArrayList<MosRange>();

	private MosValue mos;

	private static void initRanges() {
		ranges.add(new MosRange(0.0f, 3.1f, R.drawable.ic_call_quality_mos_poor));
		ranges.add(new MosRange(3.1f, 4.5f, R.drawable.ic_call_quality_mos_very_good));
	}

	static {
		initRanges();
	}

	private static class MosValue {
		private float value;

		public MosValue(float value) {
			this.value = value;
		}

		public boolean matches(MosRange range) {
			return range.contains(this);
		}

		public float getValue() {
			return value;
		}
	}

	private static class MosRange {
		private float min;
		private float max;
		private int iconRes;

		public MosRange(float min, float max, int iconRes) {
			this.min = min;
			this.max = max;
			this.iconRes = iconRes;
		}

		public boolean contains(MosValue mos) {
			float value = mos.getValue();
			return value >= min && value < max;
		}
	}

	public Drawable getQualityIcon(Context context) {
		MosRange range = findRange();
		if (range != null) {
			return context.getResources().getDrawable(range.iconRes);
		}
		// Returned when no score has been set or the score falls outside every range.
		return null;
	}
	
	@Override
	public Drawable getEncryptionIcon(Context context) {
		if (isEncrypted()) {
			return context.getResources().getDrawable(R.drawable.call_encrypted);
		} else {
			return context.getResources().getDrawable(R.drawable.call_unencrypted);
		}
	}

	private MosRange findRange() {
		MosValue mosValue = mos;
		if (mosValue != null) {
			for (MosRange range : ranges) {
				if (mosValue.matches(range)) {
					return range;
				}
			}
		}
		return null;
	}
	
	@Override
	public void reset() {
		// Only the known flag is cleared; the stored score and encryption flag stay, so both icons
		// still reflect the last report.
		qualityKnown = false;
	}

	@Override
	public boolean isQualityKnown() {
		return qualityKnown;
	}

	public void setMos(float value) {
		mos = new MosValue(value);
		// A score within 0.001 of zero counts as unknown, but it is still stored, so
		// getQualityIcon would return the poor icon for 0.0.
		qualityKnown = !isEqual(value, 0.0f);
	}

	private boolean isEqual(float left, float right) {
		float epsilon = 0.001f;
		return Math.abs(left - right) < epsilon;
	}

	public void parseReport(String report) {
		// Splitting on runs of CR and LF skips blank lines. For a line "MOS=3.8", the text after
		// the first '=' parses to 3.8, which maps to very good. A MOS line without '=' is parsed
		// whole and throws NumberFormatException. Later matching lines overwrite earlier ones.
		for (String line: report.split("[\r\n]+")) {
			if (line.contains("MOS")) {
				setMos(Float.parseFloat(line.substring(line.indexOf("=") + 1)));
			}
			
			if (line.contains("SRTP")) {
				// Any SRTP line containing "Active" sets the flag to true and any other SRTP line
				// sets it to false; a report with no SRTP line leaves the flag unchanged.
				encrypted = line.contains("Active");
			}
		}
	}

	public boolean isEncrypted() {
		return encrypted;
	}

}
