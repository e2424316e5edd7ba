/*
 * Stands in for android.graphics.pdf.PdfRenderer, whose PdfProcessor is native and does not run under Robolectric.
 * The renderer reads the document from the given file descriptor, takes its page count (the page objects) and page
 * sizes (MediaBox, in points) from the PDF's bytes, allows one open page at a time, and renders a page as a blank
 * white page into the given bitmap. Register both classes: @Config(shadows = {ShadowPdfRenderer.class,
 * ShadowPdfRenderer.ShadowPage.class}).
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s*\\]");

    @RealObject
    private PdfRenderer realRenderer;
    private ParcelFileDescriptor input;
    private final List<int[]> pageSizes = new ArrayList<>();
    private boolean closed;
    private PdfRenderer.Page openPage;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        if (input == null) {
            throw new NullPointerException("input cannot be null");
        }
        this.input = input;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(input.getFileDescriptor()); // not closed: the renderer owns the descriptor
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            bytes.write(buf, 0, n);
        }
        String pdf = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        int pages = 0;
        // Pages are found by a text match on the raw bytes, so a file whose page objects sit in
        // compressed object streams is rejected with IOException here, while the platform renderer
        // opens it; a password-protected file gets no SecurityException as the platform gives.
        Matcher m = PAGE.matcher(pdf);
        while (m.find()) {
            pages++;
        }
        if (!pdf.startsWith("%PDF-") || pages == 0) {
            throw new IOException("file not in PDF format or corrupted");
        }
        List<int[]> boxes = new ArrayList<>();
        m = MEDIA_BOX.matcher(pdf);
        while (m.find()) {
            boxes.add(new int[] {
                    Math.round(Float.parseFloat(m.group(3)) - Float.parseFloat(m.group(1))),
                    Math.round(Float.parseFloat(m.group(4)) - Float.parseFloat(m.group(2)))});
        }
        for (int i = 0; i < pages; i++) {
            // one box per page, else the first (inherited) box, else US Letter
            pageSizes.add(boxes.size() == pages ? boxes.get(i) : boxes.isEmpty() ? new int[] {612, 792} : boxes.get(0));
        }
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        throwIfClosed();
        if (openPage != null) {
            throw new IllegalStateException("Current page not closed");
        }
        if (index < 0 || index >= pageSizes.size()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        openPage = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
        return openPage;
    }

    @Implementation
    protected void close() {
        throwIfClosed();
        if (openPage != null) {
            openPage.close();
        }
        closed = true;
        try {
            input.close();
        } catch (IOException e) {
            // closing quietly, as the renderer does
        }
    }

    private void throwIfClosed() {
        if (closed) {
            throw new IllegalStateException("Already closed");
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer renderer;
        private int index;
        private boolean closed;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.renderer = Shadow.extract(renderer);
            this.index = index;
        }

        @Implementation
        protected int getWidth() {
            return renderer.pageSizes.get(index)[0];
        }

        @Implementation
        protected int getHeight() {
            return renderer.pageSizes.get(index)[1];
        }

        /** Renders the page as blank: the clip (or the whole bitmap) becomes white. */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            // The platform page draws the page's content through transform and throws
            // IllegalArgumentException for a bitmap not in ARGB_8888, a clip outside the bitmap or
            // an unknown renderMode; this ignores transform and renderMode, makes none of these
            // checks and only whitens the clip's part inside the bitmap.
            throwIfClosed();
            Rect r = new Rect(0, 0, destination.getWidth(), destination.getHeight());
            if (destClip != null && !r.intersect(destClip)) {
                return;
            }
            int[] white = new int[r.width() * r.height()];
            Arrays.fill(white, Color.WHITE);
            destination.setPixels(white, 0, r.width(), r.left, r.top, r.width(), r.height());
        }

        @Implementation
        protected void close() {
            throwIfClosed();
            closed = true;
            renderer.openPage = null;
        }

        private void throwIfClosed() {
            if (closed) {
                throw new IllegalStateException("Already closed");
            }
        }
    }
}
