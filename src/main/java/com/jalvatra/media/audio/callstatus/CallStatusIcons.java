/*
 * Read side of call status: quality and encryption icons, whether quality is known, and a reset.
 */
package com.jalvatra.media.audio.callstatus;

import android.content.Context;
import android.graphics.drawable.Drawable;

public interface CallStatusIcons {

	public abstract Drawable getQualityIcon(Context context);

	public abstract boolean isQualityKnown();
	
	public abstract void reset();
	
	public abstract Drawable getEncryptionIcon(Context context);

}
