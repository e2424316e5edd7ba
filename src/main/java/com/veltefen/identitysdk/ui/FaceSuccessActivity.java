/*
 * Shows a dialog-layout activity with a captured photo and buttons to restart, confirm or close.
 * setFaceData stores the bitmap and callback in static fields, so it must run before the activity
 * starts. onCreate reads the bitmap, and each button routes through onClick to onRestart,
 * onConfirm or cancel before finishing.
 */
package com.veltefen.identitysdk.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltefen.identitysdk.R;
import com.veltefen.identitysdk.util.SdkConfig;
import com.veltefen.identitysdk.util.StyleUtils;
import com.veltefen.identitysdk.inter.FaceDialogCallback;

public class FaceSuccessActivity extends Activity implements View.OnClickListener {

    private TextView restartButton;

    private TextView confirmButton;

    private TextView titleText;

    private TextView nameText;

    private ImageView closeButton;

    private ImageView photoView;

    /**
     * Static and never cleared here, so the last bitmap stays referenced after the activity
     * finishes until setFaceData replaces it.
     */
    private static Bitmap bitmap;

    /**
     * A null callback makes every button just finish the activity.
     */
    private static FaceDialogCallback callback;

    public static void setFaceData(Bitmap b, FaceDialogCallback call) {
        bitmap = b;
        callback = call;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_restart) {
            // Reads the static field once, so the check and the call see the same value.
            FaceDialogCallback callback = FaceSuccessActivity.callback;
            if (callback != null) {
                callback.onRestart();
            }
        } else if (v.getId() == R.id.bt_confirm) {
            FaceDialogCallback callback = FaceSuccessActivity.callback;
            if (callback != null) {
                callback.onConfirm();
            }
        } else if (v.getId() == R.id.iv_close) {
            FaceDialogCallback callback = FaceSuccessActivity.callback;
            if (callback != null) {
                callback.cancel();
            }
        } else {
            // Clicks on other views leave the dialog open
            return;
        }
        // Runs only after one of the three button branches.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to precede setContentView, or Android throws when the feature is requested.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.dialog_eid_face_success);

        restartButton = findViewById(R.id.bt_restart);
        confirmButton = findViewById(R.id.bt_confirm);
        titleText = findViewById(R.id.tv_title);
        nameText = findViewById(R.id.tv_name);
        closeButton = findViewById(R.id.iv_close);
        photoView = findViewById(R.id.iv_1);

        // With no bitmap set, the image view keeps whatever the layout supplies.
        if (bitmap != null) {
            photoView.setImageBitmap(bitmap);
        }

        if (SdkConfig.customStyleEnabled) {
            StyleUtils.applyStyle(confirmButton, SdkConfig.customStyle);
            StyleUtils.applyStyle(restartButton, SdkConfig.customStyle);
            StyleUtils.applyStyle(titleText, SdkConfig.customStyle);
            StyleUtils.applyStyle(nameText, SdkConfig.customStyle);
        }

        // The restart, confirm and close controls are the only views given this listener.
        restartButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }
}
