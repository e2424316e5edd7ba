/*
 * The camera is held only between onResume and onPause. The preview starts from whichever of
 * onResume and surfaceCreated runs second, once both the camera and the surface exist. Every
 * ending passes through returnResult, which cancels the timer, releases the camera and finishes
 * with RESULT_OK, so the caller tells outcomes apart by RESULT_TYPE rather than by the result
 * code.
 */
package com.veltefen.identitysdk.lib_zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.veltefen.identitysdk.facecompare.FaceSdkManager;

import java.io.IOException;

/**
 * Scans a QR code with the back camera. Each preview frame (NV21, whose first width*height bytes
 * are the luminance) is decoded on the main thread; the first text found is returned. The result
 * Intent's extras hold RESULT_TYPE: RESULT_SUCCESS with the text under RESULT_STRING, or
 * RESULT_FAILED when the camera cannot be used or no frame decodes within SCAN_TIMEOUT ms.
 * Back returns RESULT_CANCELED without data.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public static final String RESULT_TYPE = "result_type";
    public static final String RESULT_STRING = "result_string";
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_FAILED = 2;
    /**
     * The timeout is counted afresh from each onResume, because onPause removes the pending timer.
     */
    private static final long SCAN_TIMEOUT = 20000L;

    private SurfaceView surfaceView;
    /**
     * Set by the surface callbacks so onResume knows whether it must start the preview itself.
     */
    private boolean hasSurface;
    private Camera camera;
    private int previewWidth;
    private int previewHeight;
    private final QRCodeReader reader = new QRCodeReader();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            returnResult(RESULT_FAILED, null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        surfaceView = new SurfaceView(this);
        setContentView(surfaceView);
        surfaceView.getHolder().addCallback(this);
    }

    /**
     * The camera is opened here and the frame callback set at once; frames arrive once the preview
     * runs, which needs the surface (surfaceCreated).
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size best = null;
            // Picks the supported preview size whose area is closest to the screen's: a 1080 by
            // 1920 screen (2073600 pixels) chooses 1920 by 1080 over 1280 by 720.
            long screenArea = (long) ZXingLibrary.screenWidth * ZXingLibrary.screenHeight;
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                if (best == null || Math.abs((long) size.width * size.height - screenArea)
                        < Math.abs((long) best.width * best.height - screenArea)) {
                    best = size;
                }
            }
            if (best != null) {
                parameters.setPreviewSize(best.width, best.height);
                camera.setParameters(parameters);
            }
            // The size is read back from the camera so it is known even when no supported size was
            // applied; onPreviewFrame uses it to size the luminance plane.
            Camera.Size previewSize = camera.getParameters().getPreviewSize();
            previewWidth = previewSize.width;
            previewHeight = previewSize.height;
            camera.setDisplayOrientation(displayOrientation());
            camera.setPreviewCallback(this);
            // When the surface survived the pause, surfaceCreated does not fire again, so the
            // preview starts here.
            if (hasSurface) {
                startPreview(surfaceView.getHolder());
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            returnResult(RESULT_FAILED, null);
            return;
        }
        handler.postDelayed(timeout, SCAN_TIMEOUT);
    }

    @Override
    protected void onPause() {
        // Releasing on every pause frees the camera for other apps; onResume opens it again and
        // restarts the full timeout.
        handler.removeCallbacks(timeout);
        releaseCamera();
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        // camera is null before onResume or after a failed open; in the first case onResume starts
        // the preview instead.
        if (camera != null) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The crop covers the whole frame, and the last argument keeps the image unmirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewWidth, previewHeight,
                0, 0, previewWidth, previewHeight, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            // returnResult clears the preview callback, so no frame after a hit is decoded.
            returnResult(RESULT_SUCCESS, result.getText());
        } catch (ReaderException e) {
            // No readable QR code in this frame; the next frame is tried.
        } finally {
            // Clears the reader's state from this attempt, hit or miss, before the next frame.
            reader.reset();
        }
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
            // A surface that cannot show the preview ends the scan as failed.
            returnResult(RESULT_FAILED, null);
        }
    }

    /**
     * Rotation that shows the back camera's image upright on the current display.
     */
    private int displayOrientation() {
        int sensor = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Camera.open() without an id opens the first back-facing camera, so that camera's
        // orientation is used; sensor stays 0 if no camera faces back.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                sensor = info.orientation;
                break;
            }
        }
        // For example, sensor 90 at display rotation 0 gives (90 - 0 + 360) % 360 = 90.
        return FaceSdkManager.displayOrientation(this, sensor, false);
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void returnResult(int type, String text) {
        handler.removeCallbacks(timeout);
        releaseCamera();
        Bundle bundle = new Bundle();
        bundle.putInt(RESULT_TYPE, type);
        if (text != null) {
            bundle.putString(RESULT_STRING, text);
        }
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }
}
