/*
 * Wraps an AlertDialog.Builder. Callers set a message, cancelability and up to three buttons with
 * ResultListener callbacks, then call show, which copies that configuration into the builder
 * through applyConfig and keeps the shown dialog. Subclasses change the dialog by overriding
 * applyConfig or the apply*Button methods.
 */
package com.seldetra.serversultimate.ui.dialogs.popups;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.seldetra.serversultimate.tracking.popups.PopupTracker;

import java.util.HashMap;

public class AlertPopup {
	
	Context context;
	AlertDialog.Builder builder;

	AlertDialog dialog;	
	
	String message 	= "";
	boolean cancelable = true;

	
	String positiveText = null;	
	ResultListener positiveListener = null;
	/**
	 * applyConfig skips a button unless both its text and its listener are non-null; calling a
	 * setter again replaces the pair.
	 */
	public void setPositiveButton(String text, ResultListener r) {
		positiveText = text;
		positiveListener = r;
	}
	String neutralText = null;
	ResultListener neutralListener = null;
	public void setNeutralButton(String text, ResultListener r) {
		neutralText = text;
		neutralListener = r;
	}	
	String negativeText = null;
	ResultListener negativeListener = null;
	public void setNegativeButton(String text, ResultListener r) {
		negativeText = text;
		negativeListener = r;
	}

	public AlertPopup(Context context) {
		this.context = context;
		builder = new AlertDialog.Builder(context);
		new PopupTracker(context);
	}
	
	public AlertDialog.Builder getBuilder() {
		return builder;
	}

	public void show() {
		
		applyConfig();

		try {
			// If building or showing throws, dialog stays null, and isShowing then reports false.
			dialog = getBuilder().show();
		} catch (Exception e) {
			
		}
	}

	public boolean isShowing() {
		try {
			return dialog.isShowing();
		} catch (Exception e) {
			return false;
		}
	}

	public void dismiss() {
		if(isShowing()) {
			try {
				// Uses cancel rather than dismiss, so any cancel listener on the dialog runs
				// before it closes.
				dialog.cancel();
			} catch (Exception e) {
				
			}
		}
	}
	
	public void applyConfig() {
		
		// Each step has its own try block, so a failure in one still lets the others be applied.
		try {
			builder.setCancelable(cancelable);
		} catch (Exception e) {}
		
		try {
			if(this.message!=null && !this.message.equals("")) {
				builder.setMessage(message);
			}
		} catch (Exception e) {}
		
		try {
			if(positiveText!=null && positiveListener!=null) {
				applyPositiveButton();
			}
		} catch (Exception e) {}
		
		try {
			if(neutralText!=null && neutralListener!=null) {
				applyNeutralButton();
			}
		} catch (Exception e) {}
		
		try {
			if(negativeText!=null && negativeListener!=null) {
				applyNegativeButton();
			}
		} catch (Exception e) {}

		
	}
	
	public void applyPositiveButton() {
		builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					if(positiveListener==null) { return; }
					// Listeners always receive null; no result map is built here.
					positiveListener.onResult(null);
				} catch (Exception e) { }
				
			}
		});
	}
	/**
	 * Left empty, so a neutral button set on the base class never appears; ConsentPopup overrides
	 * this method.
	 */
	public void applyNeutralButton() {
		// The base popup adds no neutral button
	}
	public void applyNegativeButton() {
		// The negative text and listener are placed in the dialog's neutral slot, not its negative
		// one.
		builder.setNeutralButton(negativeText, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

				try {
					if(negativeListener==null) { return; }
					negativeListener.onResult(null);
				} catch (Exception e) { }
				
			}
		});
	}
	
	public interface ResultListener {
		void onResult(HashMap<String, Object> result);
    }

	public void setMessage(String message) {
		this.message = message;
	}
	
}
