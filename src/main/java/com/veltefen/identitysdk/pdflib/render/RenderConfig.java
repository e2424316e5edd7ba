/*
 * Mutable holder filled through setters before rendering; SimplePageRenderer reads only width and
 * height, once for each page it makes.
 */
package com.veltefen.identitysdk.pdflib.render;

/**
 * Rendering arguments of a document: the scale applied to the page size, the number of pages,
 * and the size in pixels of the bitmap a page is drawn into.
 */
public class RenderConfig {

    private float scale;
    private int pageCount;
    /**
     * These must be positive before renderPage runs: an unset field stays 0, and
     * Bitmap.createBitmap throws IllegalArgumentException for a zero or negative size.
     */
    private int width;
    private int height;

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
