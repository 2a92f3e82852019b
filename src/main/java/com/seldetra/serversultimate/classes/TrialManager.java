package com.seldetra.serversultimate.classes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import com.seldetra.serversultimate.store.AppInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Date;

/**
 * Trial manager.
 * Keeps the trial start time in several hidden marker files on external storage
 * and in the preferences.
 */
public class TrialManager {
	
	public static int getDataVersion() {
		return 3;
	}
	
	public static int getMinDataVersion() {
		return 2;
	}
	
	/**
	 * Check if trial has expired (7 days)
	 * Returns true if expired, false if ok
	 */
	public static boolean isTrialExpired(Context context) {
		if(!AppInfo.isTrialVersion()) return false; // no trial, never expires
		
		try {
			Date nowDate = new Date();
			long now = nowDate.getTime();
			long trialDuration = 1000l * 60l * 60l * 24l * 7l; // 7 days
			
			// Check the earliest of the marker files
			long earliestTimestamp = getEarliestTimestamp(context);
			
			if(Math.abs(now - earliestTimestamp) > trialDuration) {
				return true;
			}
			
			// Also check SharedPreferences as another marker
			PrefsStore prefs = new PrefsStore(context);
			long prefTimestamp = prefs.getLong("_time_trialstarted", 0);
			
			if(prefTimestamp < 1000) {
				// First time - write timestamp
				prefs.putLong("_time_trialstarted", now);
				prefTimestamp = now;
			}
			
			if(Math.abs(now - prefTimestamp) > trialDuration) {
				return true;
			}
			
		} catch(Exception e) {
			// Error - don't block
			return false;
		}
		
		return false;
	}
	
	/**
	 * Get the earliest timestamp from all five trial marker files
	 * Missing or invalid files are written with the current time
	 */
	public static long getEarliestTimestamp(Context context) {
		long earliest = new Date().getTime(); // Default to now
		
		try {
			// Five different file locations
			String file1 = Environment.getExternalStorageDirectory() + "/.tmpsu";
			String file2 = Environment.getExternalStorageDirectory() + "/tempdat/.tmpsu";
			String file3 = Environment.getExternalStorageDirectory() + "/DCIM/.dbsu";
			String file4 = Environment.getExternalStorageDirectory() + "/Pictures/.datasu";
			String file5 = Environment.getExternalStorageDirectory() + "/Ringtones/.handlersu";
			
			// Ensure directories exist
			File f = new File(file2);
			if(!f.getParentFile().exists()) {
				try {
					f.getParentFile().mkdirs();
				} catch(Exception e) {}
			}
			
			long ts1 = readTimestamp(file1);
			long ts2 = readTimestamp(file2);
			long ts3 = readTimestamp(file3);
			long ts4 = readTimestamp(file4);
			long ts5 = readTimestamp(file5);
			
			// Get earliest timestamp
			if(ts1 < earliest) earliest = ts1;
			if(ts2 < earliest) earliest = ts2;
			if(ts3 < earliest) earliest = ts3;
			if(ts4 < earliest) earliest = ts4;
			if(ts5 < earliest) earliest = ts5;
		} catch(Exception e) {}
		
		return earliest;
	}
	
	/**
	 * Check which timestamp files differ from the earliest timestamp
	 * Returns a comma separated list of those files with their timestamps
	 */
	public static String getStaleStorageReport(Context context) {
		String brokenFiles = "";
		
		try {
			String file1 = Environment.getExternalStorageDirectory() + "/.tmpsu";
			String file2 = Environment.getExternalStorageDirectory() + "/tempdat/.tmpsu";
			String file3 = Environment.getExternalStorageDirectory() + "/DCIM/.dbsu";
			String file4 = Environment.getExternalStorageDirectory() + "/Pictures/.datasu";
			String file5 = Environment.getExternalStorageDirectory() + "/Ringtones/.handlersu";
			

			long ts1 = readTimestamp(file1);
			long ts2 = readTimestamp(file2);
			long ts3 = readTimestamp(file3);
			long ts4 = readTimestamp(file4);
			long ts5 = readTimestamp(file5);
			
			// Get the earliest timestamp as reference
			long reference = getEarliestTimestamp(context);
			
			// If any timestamp differs from the reference by more than 5 seconds, it's been cleared
			if(Math.abs(reference - ts1) > 5000) {
				brokenFiles += "sdcard(" + ts1 + "),";
			}
						
			if(Math.abs(reference - ts2) > 5000) {
				brokenFiles += "tempdat(" + ts2 + "),";
			}
			
			if(Math.abs(reference - ts3) > 5000) {
				brokenFiles += "dcim(" + ts3 + "),";
			}
			
			if(Math.abs(reference - ts4) > 5000) {
				brokenFiles += "pictures(" + ts4 + "),";
			}
			
			if(Math.abs(reference - ts5) > 5000) {
				brokenFiles += "ringtones(" + ts5 + "),";
			}
			
			// Remove trailing comma
			if(brokenFiles.length() > 1) {
				brokenFiles = brokenFiles.substring(0, brokenFiles.length() - 1);
			}
			
		} catch(Exception e) {}
		
		return brokenFiles;
	}
	
	@SuppressLint("UseValueOf")
	public static void writeTimestamp(String path, long timestamp) {
		try {
			ObjectOutput out = new ObjectOutputStream(new FileOutputStream(path));
			out.writeObject(new Long(timestamp));
			out.close();
		} catch (Exception e) {
			String dsajasda = "error2:" + e.getMessage();
		}
	}
	
	public static long readTimestamp(String path) {
		long timepassed = 0;
		
		try {
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(new File(path)));
			timepassed = (Long)(ois.readObject());
			ois.close();
		} catch (Exception e) {
			String dsajasda = "error1:" + e.getMessage();
		}
		
		if(timepassed < 1000) {
			// File doesn't exist or is invalid
			writeTimestamp(path, new Date().getTime());
			timepassed = new Date().getTime();
		}
		
		return timepassed;
	}
}
