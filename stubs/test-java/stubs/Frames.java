/*
 * Stands in for what a phone's camera sees: pictures made in code (a face-like pattern per person, a QR code) and the
 * NV21 preview frames of them that a test feeds through ShadowCamera.invokePreviewCallback(byte[]), plus the JPEG of a
 * picture that a test registers with the platform stand-in.
 */
package stubs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Random;

import javax.imageio.ImageIO;

public final class Frames {

    private Frames() {
    }

    /** An NV21 frame (Y plane, then interleaved V/U at half resolution; full-range YCbCr) of ARGB pixels; w, h even. */
    public static byte[] nv21(int[] argb, int w, int h) {
        byte[] out = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                int r = c >> 16 & 0xff, g = c >> 8 & 0xff, b = c & 0xff;
                out[y * w + x] = (byte) clamp(0.299 * r + 0.587 * g + 0.114 * b);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int i = w * h + (y / 2) * w + x;
                    out[i] = (byte) clamp(128 + 0.5 * r - 0.418688 * g - 0.081312 * b);
                    out[i + 1] = (byte) clamp(128 - 0.168736 * r - 0.331264 * g + 0.5 * b);
                }
            }
        }
        return out;
    }

    private static int clamp(double c) {
        return (int) Math.max(0, Math.min(255, Math.round(c)));
    }

    /** A face-like picture that differs from person to person: large shapes placed by the seed on a skin tone. */
    public static int[] face(int seed, int w, int h) {
        Random random = new Random(seed);
        int[] px = new int[w * h];
        java.util.Arrays.fill(px, 0xffd8b08c);
        for (int k = 0; k < 7; k++) {
            double cx = random.nextDouble() * w, cy = random.nextDouble() * h;
            double rx = (0.12 + random.nextDouble() * 0.25) * w, ry = (0.12 + random.nextDouble() * 0.25) * h;
            int grey = random.nextInt(256);
            int color = 0xff000000 | grey << 16 | (grey * 3 / 4) << 8 | grey / 2;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    double dx = (x - cx) / rx, dy = (y - cy) / ry;
                    if (dx * dx + dy * dy <= 1) {
                        px[y * w + x] = color;
                    }
                }
            }
        }
        return px;
    }

    /** The JPEG of ARGB pixels. */
    public static byte[] jpeg(int[] argb, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, w, h, argb, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** An NV21 frame of w x h showing the QR code of the text (black on white, centred, with its quiet zone). */
    public static byte[] qr(String text, int w, int h) {
        return qr(text, w, h, Math.min(w, h));
    }

    /** The same with the code at most side pixels wide (further from the camera; ZXing misreads a few codes at one scale). */
    public static byte[] qr(String text, int w, int h, int side) {
        BitMatrix m;
        try {
            m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side,
                    Collections.singletonMap(EncodeHintType.MARGIN, 2));
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
        int[] px = new int[w * h];
        java.util.Arrays.fill(px, 0xffffffff);
        int ox = (w - m.getWidth()) / 2, oy = (h - m.getHeight()) / 2;
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                if (m.get(x, y)) {
                    px[(oy + y) * w + ox + x] = 0xff000000;
                }
            }
        }
        return nv21(px, w, h);
    }
}
