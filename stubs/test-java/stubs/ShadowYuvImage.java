/*
 * Stands in for the native JPEG encoder behind android.graphics.YuvImage.compressToJpeg, which Robolectric leaves as a
 * no-op (no shadow in either graphics mode): the camera's NV21 frame (full-range YCbCr, as a phone's camera gives it)
 * is turned into RGB and written as a JPEG of the given quality with javax.imageio. YuvImage's own Java code still
 * checks and adjusts the rectangle. Register with @Config(shadows = ShadowYuvImage.class).
 */
package stubs;

import android.graphics.ImageFormat;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

@Implements(YuvImage.class)
public class ShadowYuvImage {

    @Implementation
    protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height, int[] offsets,
                                                  int[] strides, int quality, OutputStream stream, byte[] tempStorage) {
        // The platform encoder also writes YUY2 images, which YuvImage accepts; this stub returns
        // false for them, so only NV21 frames are encoded.
        if (format != ImageFormat.NV21) {
            return false;
        }
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int lum = yuv[offsets[0] + y * strides[0] + x] & 0xff;
                int vu = offsets[1] + (y / 2) * strides[1] + (x / 2) * 2;
                int v = (yuv[vu] & 0xff) - 128, u = (yuv[vu + 1] & 0xff) - 128;
                int r = clamp(lum + 1.402 * v), g = clamp(lum - 0.344136 * u - 0.714136 * v), b = clamp(lum + 1.772 * u);
                img.setRGB(x, y, r << 16 | g << 8 | b);
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality / 100f);
            writer.setOutput(out);
            writer.write(null, new IIOImage(img, null, null), param);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            writer.dispose();
        }
    }

    private static int clamp(double c) {
        return (int) Math.max(0, Math.min(255, Math.round(c)));
    }
}
