/*
 * Wraps one SharedPreferences file, opened in private mode. Typed getters return the given default
 * when a key is absent. Each setter writes one value in its own edit and commits it synchronously.
 * The one-argument constructor uses a fixed file name, and the two-argument one takes the file
 * name from the caller.
 */
package com.seldetra.serversultimate.classes;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {
	
	SharedPreferences prefs;
	
	public PrefsStore(Context ccc)
	{
		prefs	=	ccc.getSharedPreferences("myPrefs", ccc.MODE_PRIVATE);
	}
	
	public PrefsStore(Context ccc, String application)
	{
		prefs	=	ccc.getSharedPreferences(application, ccc.MODE_PRIVATE);
	}
	
	public String getString(String tag, String valueDefault) { 
	    
	    // If the key holds a value of another type, SharedPreferences throws ClassCastException
	    // instead of returning the default.
	    return prefs.getString(tag, valueDefault);
	    
	}
	
	public boolean getBoolean(String tag, boolean valueDefault)
	{ 
		
	    return prefs.getBoolean(tag, valueDefault);
	    
	}
	
	public int getInt(String tag, int valueDefault)
	{ 
		
	    return prefs.getInt(tag, valueDefault);
	    
	}
	
	public long getLong(String tag, long valueDefault)
	{ 
		
	    return prefs.getLong(tag, valueDefault);
	    
	}
	
	public void putString(String tag, String value) {
		
		SharedPreferences.Editor mEdit1 = prefs.edit();
		mEdit1.putString(tag, value);
		// commit writes on the calling thread and blocks until the write finishes; each put opens
		// and commits a separate edit.
		mEdit1.commit();
		
	}
	
	public void putBoolean(String tag, boolean value) { 

		SharedPreferences.Editor mEdit1 = prefs.edit();
	    mEdit1.putBoolean(tag, value);
	    mEdit1.commit();
	    
	}
	
	public void putInt(String tag, int value) { 

		SharedPreferences.Editor mEdit1 = prefs.edit();
	    mEdit1.putInt(tag, value);
	    mEdit1.commit();
	    
	}
	
	public void putLong(String tag, long value) { 

		SharedPreferences.Editor mEdit1 = prefs.edit();
	    mEdit1.putLong(tag, value);
	    mEdit1.commit();
	    
	}

}
