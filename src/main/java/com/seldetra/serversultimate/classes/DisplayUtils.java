/*
 * Returns the default display's width and height as a two-element array, trying three sources in
 * turn. A source counts as failed when either value is below 10, and then the next one is tried.
 * If all three fail, the array holds whatever the last attempt left, possibly zeros.
 */
package com.seldetra.serversultimate.classes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class DisplayUtils {

    @SuppressLint("NewApi")
    public static int[] getDisplaySize(Context context) {
		// tries the raw size via reflection, then getSize, then the deprecated getters
        int width = 0;
        int height = 0;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

		try{
			// Looked up by reflection; if either method is missing or the call throws, both values
			// stay 0.
			Method mGetRawH = Display.class.getMethod("getRawHeight");
			Method mGetRawW = Display.class.getMethod("getRawWidth");
			width = (Integer) mGetRawW.invoke(display);
			height = (Integer) mGetRawH.invoke(display);
		} catch (Exception e) {
		}
		
        // getSize exists from API level 13, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
			if(width < 10 || height < 10) {
				try {
					Point size = new Point();
					display.getSize(size);
					width = size.x;
					height = size.y;
				} catch (Exception ex) {
				}
			}
        }
		
		if(width < 10 || height < 10) {
			try {
				width = display.getWidth(); // deprecated
				height = display.getHeight(); // deprecated
			} catch (Exception ex) {
			}
		}

        // Index 0 holds the width and index 1 the height.
        return new int[] { width, height };
    }
	
	
	
}
