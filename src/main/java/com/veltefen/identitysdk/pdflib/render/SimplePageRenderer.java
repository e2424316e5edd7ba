/*
 * Produces a blank page surface: a new ARGB_8888 bitmap sized from the shared RenderConfig, so a
 * size change applies from the next page on.
 */
package com.veltefen.identitysdk.pdflib.render;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Makes a white bitmap of the configured width and height for a page. PdfRenderer draws only the
 * page content, so the white fill is the paper behind it.
 */
public class SimplePageRenderer implements PageRenderer {

    private final RenderConfig config;

    public SimplePageRenderer(RenderConfig config) {
        this.config = config;
    }

    @Override
    public Bitmap renderPage(int pageIndex) {
        // Four bytes per pixel: a 1000 x 1400 page takes 5,600,000 bytes, and every call allocates
        // a new bitmap.
        Bitmap bitmap = Bitmap.createBitmap(config.getWidth(), config.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }
}
