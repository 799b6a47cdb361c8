package com.zoho.desk.asap.common.utils;

import android.content.Context;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

public class DeskCommonUtil {

    /**
     * Resolves a colour attribute of the context's theme; when the theme does not define it, the
     * colour resource fallbackColorRes is used.
     */
    public static int getThemeColor(Context context, int attr, int fallbackColorRes) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // A literal colour in the theme is returned as is.
            if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return value.data;
            }
            // A colour reference resolves through its resource id.
            if (value.resourceId != 0) {
                return ContextCompat.getColor(context, value.resourceId);
            }
        }
        // Also reached when the attribute resolves to neither a colour nor a resource.
        return ContextCompat.getColor(context, fallbackColorRes);
    }

    private DeskCommonUtil() {
    }
}
