/*
 * Adjusts the status bar so that an activity's content can draw under it. It stops the content
 * root from fitting system windows, sets the translucent-status flag, and on newer releases either
 * makes the bar fully transparent or paints it with a blended color. getStatusBarHeight reads the
 * system dimension, returning 0 when it is missing, and is used on older releases to undo a top
 * margin.
 */
package com.veltefen.identitysdk.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class StatusBarUtils {

    private final static int TRANSPARENT_COLOR = Color.parseColor("#00000000");

    public static int getStatusBarHeight(Context activity){

        int result = 0;
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = activity.getResources().getDimensionPixelOffset(resourceId);
        }
        return result;
    }

    /**
     * Passes false, so on newer releases the translucent flag stays and the bar gets the blended
     * color.
     */
    public static void makeStatusBarTranslucent(final Activity activity) {
        setStatusBarTranslucent(activity, false);
    }

    public static void setStatusBarTranslucent(final Activity activity, final boolean makeTranslucent) {
        Window window = activity.getWindow();
        ViewGroup contentLayout = activity.findViewById(android.R.id.content);
        // children[0] is user-defined content.
        View rootView = contentLayout.getChildAt(0);
        // Turning off fitsSystemWindows lets the content extend under the status bar instead of
        // being padded below it.
        if (rootView != null) {
            ViewCompat.setFitsSystemWindows(rootView, false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int statusBarHeight = getStatusBarHeight(activity);
            // 全透明状态栏
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                /* For Lollipop and up. */
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                if (makeTranslucent) {
                    // Clearing the translucent flag again leaves only the transparent color set
                    // below, so the bar is fully see-through.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                }
                // With TRANSPARENT_COLOR as input, blendColor with 0x70 gives opaque black,
                // 0xFF000000.
                window.setStatusBarColor(makeTranslucent?TRANSPARENT_COLOR : blendColor(TRANSPARENT_COLOR, 0x70));
                if (rootView != null) {
                    ViewCompat.requestApplyInsets(rootView);
                }
            } else {
                /* For API 19~20. */
                ViewGroup decorView = (ViewGroup) window.getDecorView();

                // A true tag on decorView marks that a padding view has to be removed.
                if (decorView.getTag() != null && (decorView.getTag() instanceof Boolean)
                        && (Boolean) decorView.getTag()) {
                    // On API 19 and 20, makeTranslucent is not consulted. Only when the decor
                    // view's tag is Boolean true, this removes that view, lifts the root view's
                    // top margin by the status bar height if the margin is at least that large (so
                    // it never goes negative), and sets the tag to false so this runs once.
                    contentLayout.removeView(decorView.getChildAt(0));

                    // children[0] is user-defined content.
                    rootView = contentLayout.getChildAt(0);

                    if (rootView != null) {
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) rootView.getLayoutParams();
                        if (lp != null && lp.topMargin >= statusBarHeight) {
                            lp.topMargin -= statusBarHeight;
                            rootView.setLayoutParams(lp);
                        }
                    }

                    decorView.setTag(Boolean.FALSE);
                }
            }
        }
    }

    /**
     * Scales each RGB channel by 1 - tintAlpha/255 with rounding and always sets full alpha. For
     * tintAlpha 0x70 the factor is about 0.561, so a channel of 255 becomes 143 and a channel of 0
     * stays 0.
     */
    private static int blendColor(int color, int tintAlpha) {
        float alpha = 1.0f - tintAlpha / 255.0f;
        int r = (int) (((color >> 16) & 0xff) * alpha + 0.5) & 0xff;
        int g = (int) (((color >> 8) & 0xff) * alpha + 0.5) & 0xff;
        int b = (int) ((color & 0xff) * alpha + 0.5) & 0xff;
        return (0xff << 24) | (r << 16) | (g << 8) | b;
    }
}
