/*
 * Routes three UI capability checks by API level. Below Honeycomb (API 11) it answers directly: no
 * up button, a hardware menu is assumed, and text is not selectable. From Honeycomb on it
 * delegates to CompatibilityUtilsImpl, so older devices never run that class's code.
 */
package com.valrelix.mindbackup.lib;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

/**
 * Class to hide availability of api between versions
 *
 */
public class CompatibilityUtils {
    /**
     * Build.VERSION.SDK gives the API level as a string, which is parsed once when the class
     * loads.
     */
    public static final Integer sCurrentVersion =
            Integer.valueOf(android.os.Build.VERSION.SDK);

    public static void setDisplayHomeAsUpEnabled(Activity activity) {
        if (sCurrentVersion.intValue() < android.os.Build.VERSION_CODES.HONEYCOMB)
            return;
        CompatibilityUtilsImpl.setDisplayHomeAsUpEnabled(activity);
    }

    public static boolean hasHardwareMenu(Context context) {
        if (sCurrentVersion.intValue() < android.os.Build.VERSION_CODES.HONEYCOMB)
            return true;

        return CompatibilityUtilsImpl.hasHardwareMenu(context, sCurrentVersion.intValue());
    }

    public static boolean isTextSelectable(TextView textView) {
        if (sCurrentVersion.intValue() < android.os.Build.VERSION_CODES.HONEYCOMB)
            return false;
        return CompatibilityUtilsImpl.isTextSelectable(textView);

    }
}
