/*
 * Shows a dialog-layout activity listing six face-recognition tips, with a confirm button and a
 * close icon. Callers must set the static callback before starting it, because the activity only
 * reads that field when a button is clicked. Confirm calls onConfirm, close calls cancel, and both
 * then finish the activity.
 */
package com.veltefen.identitysdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltefen.identitysdk.R;
import com.veltefen.identitysdk.util.SdkConfig;
import com.veltefen.identitysdk.util.StyleUtils;
import com.veltefen.identitysdk.inter.FaceDialogCallback;

public class FaceFailedActivity extends Activity implements View.OnClickListener {

    private  TextView confirmButton;

    private  TextView titleText;

    private  TextView nameText;

    private ImageView closeButton;

    /**
     * Static, so one value is shared by every instance. It persists after finish until setCallback
     * replaces it, and while it is null clicks only close the dialog.
     */
    private static FaceDialogCallback callback;

    public static void setCallback(FaceDialogCallback callback) {
        FaceFailedActivity.callback = callback;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_confirm) {
            // Reads the static field once, so the null check and the call use the same reference.
            FaceDialogCallback callback = FaceFailedActivity.callback;
            if (callback != null) {
                callback.onConfirm();
            }
        } else if (v.getId() == R.id.iv_close) {
            FaceDialogCallback callback = FaceFailedActivity.callback;
            if (callback != null) {
                callback.cancel();
            }
        } else {
            // Clicks on other views leave the dialog open
            return;
        }
        // Reached only after the confirm or close branch has run.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests made
        // after content is added.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.dialog_eid_face);

        confirmButton = findViewById(R.id.bt_confirm);
        closeButton = findViewById(R.id.iv_close);
        nameText = findViewById(R.id.tv_name);
        titleText = findViewById(R.id.tv_title);

        // Replaces whatever text the layout defines with the fixed six-line tip list.
        nameText.setText("1、人脸识别期间避免大幅度活动\n" +
                "2、确保五官清晰，注意面部不要有明显反光\n" +
                "3、保持人脸在取景框中央位置\n" +
                "4、摄像头与人脸保持同一水平线\n" +
                "5、根据语音提示做眨眼操作\n" +
                "6、正视镜头不要动，保持几秒钟");

        // Custom styling is skipped unless the global flag is set, so the layout's own look is
        // kept by default.
        if (SdkConfig.customStyleEnabled) {
            StyleUtils.applyStyle(confirmButton, SdkConfig.customStyle);
            StyleUtils.applyStyle(nameText, SdkConfig.customStyle);
            StyleUtils.applyStyle(titleText, SdkConfig.customStyle);
        }

        confirmButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }
}
