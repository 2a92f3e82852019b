/*
 * Helpers that read the "settings_themetype" preference through PrefsStore and turn it into a
 * theme style or an icon color. applyTheme and getPrimaryColor read the same key, so both agree on
 * which theme is active. The class also tints menu icons and returns fixed spacing strings.
 */
package com.seldetra.serversultimate.classes;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.seldetra.serversultimatepro.R;

public class ThemeUtils {

    /**
     * Tints the icon of a menu item white.
     */
    public static void tintMenuIconWhite(MenuItem item) {
        // Wraps the icon so DrawableCompat can apply the tint on all API levels, then puts the
        // wrapped drawable back on the item.
        Drawable icon = DrawableCompat.wrap(item.getIcon());
        DrawableCompat.setTint(icon, Color.WHITE);
        item.setIcon(icon);
    }

    /**
     * Apply theme to activity based on saved preferences
     */
    public static void applyTheme(AppCompatActivity activity) {
        // Any unknown value, including the fallback "default", ends in theme_light_default.
        // Android applies setTheme only to views created after the call, so this must run before
        // the activity sets its content view.
        String type = new PrefsStore(activity).getString("settings_themetype", "default");
        
        if (type.equals("dark_grey_1")) {
            activity.setTheme(R.style.theme_dark_grey_1);
        } else if (type.equals("light_blue_1")) {
            activity.setTheme(R.style.theme_light_blue_1);
        } else if (type.equals("light_red_1")) {
            activity.setTheme(R.style.theme_light_red_1);
        } else if (type.equals("light_green_1")) {
            activity.setTheme(R.style.theme_light_green_1);
        } else if (type.equals("light_orange_1")) {
            activity.setTheme(R.style.theme_light_orange_1);
        } else if (type.equals("light_bw_1")) {
            activity.setTheme(R.style.theme_light_bw_1);
        } else {
            activity.setTheme(R.style.theme_light_default);
        }
    }
    
    /**
     * Get the primary color based on current theme
     */
    public static int getPrimaryColor(Context context) {
        PrefsStore prefs = new PrefsStore(context);
        String type = prefs.getString("settings_themetype", "default");
        
        // Dark themes use white icons/UI
        if (type.startsWith("dark_")) {
            // Any value starting with "dark_", such as "dark_grey_1", yields white without
            // consulting the theme.
            return Color.WHITE;
        }
        
        // Light themes use the theme's primary color
        int fallbackColor = Color.parseColor("#008AD5");
        try {
            TypedValue typedValue = new TypedValue();
            // Resolves colorPrimary against the context's current theme, so the result depends on
            // which style was applied to that context. The fallback color is returned only if this
            // throws.
            context.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
            return typedValue.data;
        } catch (Exception | Error e) {
            return fallbackColor;
        }
    }
    
    /**
     * Returns two spaces for any activity; the three methods below do the same for their
     * arguments.
     */
    public static String getActivityPadding(AppCompatActivity activity) {
        return "  ";
    }
    
    public static String getFragmentPadding(Fragment fragment) {
        return "  ";
    }
    
    public static String getActivityGap(AppCompatActivity activity) {
        return "  ";
    }
    
    public static String getFragmentGap(Fragment fragment) {
        return "  ";
    }
}
