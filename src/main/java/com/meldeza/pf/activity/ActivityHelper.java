/*
 * Keeps a process-wide flag for whether the main activity is running and logs the size of an
 * activity's display. setWindowOrientation only measures and logs: it takes the shorter and longer
 * display sides in pixels, converts both to dp with Utils.pxToDp and writes them to the system
 * log.
 */
package com.meldeza.pf.activity;

import android.app.Activity;
import android.graphics.Point;

import com.meldeza.common.Utils;
import com.meldeza.pf.App;

public final class ActivityHelper {

    private static final float TABLET_10_SIZE = 720F;
    private static final float PHONE_SIZE = 420F;

    /**
     * Public as well as reachable through the two accessors below, so code can read or write it
     * either way.
     */
    public static boolean mainActivityRunning = false;

    public static boolean isMainActivityRunning() {
        return mainActivityRunning;
    }

    public static void setMainActivityRunning(boolean isRunning) {
        mainActivityRunning = isRunning;
    }

	public static void setWindowOrientation(Activity activity){
			Point size = new Point();
			activity.getWindowManager().getDefaultDisplay().getSize(size);
			// Shorter and longer side regardless of rotation: 1080x1920 in portrait and 1920x1080
			// in landscape both give min 1080 and max 1920.
			int minSize = (size.x < size.y) ? size.x : size.y;
			int maxSize = (size.x > size.y) ? size.x : size.y;
			float minSizeDp = Utils.pxToDp(minSize);
			float maxSizeDp = Utils.pxToDp(maxSize);

            App.SystemLog("Screen size: x: " + size.x + "px; y:" + size.y + "px");
            App.SystemLog("Screen size: minSize, dp: " + minSizeDp + ", minSize, px: " + minSize);
            App.SystemLog("Screen size: maxSize, dp: " + maxSizeDp + ", maxSize, px: " + maxSize);
	}
}
