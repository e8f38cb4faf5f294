package com.valrelix.mindbackup.lib;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * The calls of CompatibilityUtils that need API 11 and up.
 */
class CompatibilityUtilsImpl {

    static void setDisplayHomeAsUpEnabled(Activity activity) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    static boolean hasHardwareMenu(Context context, int currentVersion) {
        // Before Ice Cream Sandwich every device had a menu key.
        return currentVersion < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH
                || ViewConfiguration.get(context).hasPermanentMenuKey();
    }

    static boolean isTextSelectable(TextView textView) {
        return textView.isTextSelectable();
    }
}
