/*
 * All state is static, so only one capture can run at a time. capture first calls stop to end any
 * earlier capture, then picks and opens the camera, builds the preview dialog and arms the
 * timeout. Each ending (the first frame, the timeout or a cancel) calls stop before the listener,
 * so timer, camera and dialog are gone by the time the listener runs.
 */
package com.veltefen.identitysdk.facecompare;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.veltefen.identitysdk.R;
import com.veltefen.identitysdk.facecompare.callback.OnGetFaceResultListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Captures the user's face: the front camera (camera 0 when there is no front one) previews in a
 * dialog over the calling activity, and the first preview frame is handed to the listener as an
 * upright Bitmap (NV21 -> JPEG -> Bitmap). No frame within the detection time gives onFailed; the
 * dialog cancelled with back gives onCancel; a camera that cannot be opened gives onFailed.
 * Call from the main thread.
 *
 * The liveness check a vendor face engine would add (the actions that setModel selects) is
 * beyond any served package: it is not performed, the frame is taken as is.
 */
public class FaceSdkManager {

    /**
     * Seconds, default 10. It is read when capture arms the timer, so a change takes effect from
     * the next start or reStart.
     */
    private static int detectionTime = 10;
    private static OnGetFaceResultListener listener;
    private static Camera camera;
    /**
     * Sensor rotation of the camera in use, set by capture and read by toBitmap to turn the frame
     * upright.
     */
    private static int cameraOrientation;
    private static Dialog dialog;
    private static Handler handler;

    /**
     * Posted by capture and removed by stop, so it fires only if no frame or cancel ended the
     * capture first.
     */
    private static final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            stop();
            listener.onFailed();
        }
    };

    private static final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera cam) {
            // The size is read before stop, because stop releases the camera and cam cannot be
            // queried after that. stop also clears this callback, so only the first frame is
            // delivered.
            Camera.Size size = cam.getParameters().getPreviewSize();
            stop();
            listener.onSuccess(toBitmap(data, size.width, size.height));
        }
    };

    /**
     * Seconds to wait for a frame before onFailed.
     */
    public static void setDetectionTime(int seconds) {
        detectionTime = seconds;
    }

    /**
     * Selects a vendor engine's liveness actions (four switches and how many actions to ask);
     * without that engine (see the class comment) there is nothing to select.
     */
    public static void setModel(boolean action1, boolean action2, boolean action3, boolean action4, int actionCount) {
    }

    public static void start(Activity activity, OnGetFaceResultListener resultListener) {
        listener = resultListener;
        capture(activity);
    }

    /**
     * Captures again for the listener given to the last start.
     */
    public static void reStart(Activity activity) {
        capture(activity);
    }

    private static void capture(final Activity activity) {
        stop();
        int cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        int count = Camera.getNumberOfCameras();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
        cameraOrientation = 0;
        boolean front = false;
        // Info is read only when a camera exists, since otherwise there is no valid id; with no
        // camera, 0 and false stand.
        if (count > 0) {
            Camera.getCameraInfo(cameraId, info);
            cameraOrientation = info.orientation;
            // This is taken from the chosen id again, because a loop that finds no front camera
            // leaves info holding the last camera rather than camera 0.
            front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        try {
            camera = Camera.open(cameraId);
            // This turns only the on-screen preview; frames given to the callback keep the
            // sensor's orientation, which toBitmap handles.
            camera.setDisplayOrientation(displayOrientation(activity, cameraOrientation, front));
            camera.setPreviewCallback(previewCallback);
        } catch (RuntimeException e) {
            e.printStackTrace();
            stop();
            listener.onFailed();
            return;
        }

        SurfaceView surfaceView = new SurfaceView(activity);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Preview can only start once the surface exists; camera is null here when the
                // capture ended before the surface came up.
                if (camera != null) {
                    try {
                        camera.setPreviewDisplay(holder);
                        camera.startPreview();
                    } catch (IOException e) {
                        // No preview means no frame: the detection time runs out into onFailed.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        // The box is 300 dp wide with a 3:4 shape; at density 2 that is 600 by 800 pixels.
        int width = (int) (300 * activity.getResources().getDisplayMetrics().density);
        dialog = new Dialog(activity, R.style.loading_dialog);
        dialog.setContentView(surfaceView, new ViewGroup.LayoutParams(width, width * 4 / 3));
        dialog.setCancelable(true);
        // stop dismisses instead of cancelling, so endings by frame or timeout do not also run
        // this listener.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                stop();
                listener.onCancel();
            }
        });
        dialog.show();
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(timeout, detectionTime * 1000L);
    }

    /**
     * Ends a capture in progress: timer, camera and dialog.
     */
    private static void stop() {
        if (handler != null) {
            handler.removeCallbacks(timeout);
        }
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Rotation that shows the image of a camera whose sensor is turned by {@code sensor} degrees
     * upright (mirrored, for the front camera) on the current display.
     */
    public static int displayOrientation(Activity activity, int sensor, boolean front) {
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        if (front) {
            // Front camera, mirrored: sensor 270 at rotation 0 gives (270 + 0) % 360 = 270, and
            // 360 - 270 = 90. The outer % 360 turns a sum of 0 into 0 rather than 360.
            return (360 - (sensor + degrees) % 360) % 360;
        }
        // Back camera: sensor 90 at rotation 90 gives (90 - 90 + 360) % 360 = 0; adding 360 keeps
        // the result non-negative.
        return (sensor - degrees + 360) % 360;
    }

    /**
     * NV21 frame to Bitmap, turned by the camera's orientation so the face is upright.
     * Null if the frame cannot be decoded.
     */
    private static Bitmap toBitmap(byte[] data, int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // BitmapFactory cannot decode raw NV21, so the whole frame goes through JPEG at quality 90
        // first.
        YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, width, height, null);
        yuvImage.compressToJpeg(new Rect(0, 0, width, height), 90, out);
        byte[] jpeg = out.toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // No rotation is done at orientation 0; otherwise, for example, 270 turns a 640 by 480
        // frame into 480 by 640.
        if (bitmap == null || cameraOrientation == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(cameraOrientation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
