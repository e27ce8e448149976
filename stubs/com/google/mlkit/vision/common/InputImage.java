// Stand-in for ML Kit barcode scanning (com.google.mlkit.vision): see barcode/BarcodeScanner.
package com.google.mlkit.vision.common;

import android.media.Image;

import java.nio.ByteBuffer;

/** An image to scan: its luma, width by height. */
public final class InputImage {

    private final byte[] luma;
    private final int width;
    private final int height;

    private InputImage(byte[] luma, int width, int height) {
        this.luma = luma;
        this.width = width;
        this.height = height;
    }

    /** Takes the luma plane of a YUV image. Barcodes are found in any orientation. */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        int w = image.getWidth(), h = image.getHeight();
        Image.Plane y = image.getPlanes()[0];
        ByteBuffer buf = y.getBuffer();
        byte[] luma = new byte[w * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                luma[row * w + col] = buf.get(row * y.getRowStride() + col * y.getPixelStride());
            }
        }
        return new InputImage(luma, w, h);
    }

    public byte[] getLuma() { return luma; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }
}
