/*
 * Applies a TextAppearance through TextViewCompat, which uses the call available on the running
 * API level.
 */
package com.veltefen.identitysdk.util;

import android.support.v4.widget.TextViewCompat;
import android.widget.TextView;

public class StyleUtils {

    /**
     * Applies the text appearance style resource to the view.
     */
    public static void applyStyle(TextView textView, int style) {
        TextViewCompat.setTextAppearance(textView, style);
    }
}
