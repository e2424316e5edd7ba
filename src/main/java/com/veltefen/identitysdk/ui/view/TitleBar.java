/*
 * Builds a horizontal bar in code: a padded image on the left and a single-line title that takes
 * the rest of the width. The setters only forward to those two child views, so they can be called
 * at any time after construction.
 */
package com.veltefen.identitysdk.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Title bar of the SDK screens: a back image on the left and the title. Its child views are built
 * here, so it needs no layout of its own.
 */
public class TitleBar extends LinearLayout {

    private ImageView leftImage;
    private TextView titleText;

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 12 dp in pixels, truncated to int: density 2.0 gives 24, density 1.5 gives 18.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);

        leftImage = new ImageView(context);
        leftImage.setPadding(padding, padding, padding, padding);
        addView(leftImage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        titleText = new TextView(context);
        titleText.setGravity(Gravity.CENTER);
        titleText.setSingleLine(true);
        titleText.setPadding(padding, padding, padding, padding);
        // Width 0 with weight 1 makes the title fill whatever the image leaves; its text is
        // centred in that space, not in the whole bar.
        addView(titleText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setLeftImageResource(int resId) {
        leftImage.setImageResource(resId);
    }

    public void setLeftClickListener(OnClickListener listener) {
        leftImage.setOnClickListener(listener);
    }

    public void setTitle(CharSequence title) {
        titleText.setText(title);
    }

    public void setTitleSize(float size) {
        // TextView.setTextSize(float) takes the size in sp.
        titleText.setTextSize(size);
    }

    public void setTitleColor(int color) {
        titleText.setTextColor(color);
    }
}
