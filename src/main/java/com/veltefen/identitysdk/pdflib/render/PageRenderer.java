/*
 * Lets callers get, for a page index, the bitmap that page is drawn into.
 */
package com.veltefen.identitysdk.pdflib.render;

import android.graphics.Bitmap;

/**
 * Supplies the bitmap that a PDF page is drawn into.
 */
public interface PageRenderer {

    Bitmap renderPage(int pageIndex);
}
