// Stand-in for ML Kit barcode scanning (com.google.mlkit.vision). ML Kit's decoder is native
// code for Android devices only; this one decodes the image's luma with ZXing core, every code
// in the image, on its own thread, and answers with a real Task of play-services-tasks.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A class here, where ML Kit's BarcodeScanner is an interface.
 */
public class BarcodeScanner {

    private final ExecutorService decoder = Executors.newSingleThreadExecutor();

    BarcodeScanner() {}

    public Task<List<Barcode>> process(InputImage image) {
        return Tasks.call(decoder, () -> decode(image));
    }

    public void close() { decoder.shutdown(); }

    private static List<Barcode> decode(InputImage image) {
        int w = image.getWidth(), h = image.getHeight();
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                new PlanarYUVLuminanceSource(image.getLuma(), w, h, 0, 0, w, h, false)));
        List<Barcode> found = new ArrayList<>();
        try {
            for (Result r : new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(bitmap, Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE))) {
                // Unlike ML Kit's, these barcodes carry no bounding box or corner points.
                found.add(new Barcode(r.getText(), format(r)));
            }
        } catch (NotFoundException e) {
            // no code in this image
        }
        return found;
    }

    private static int format(Result r) {
        switch (r.getBarcodeFormat()) {
            case CODE_128: return Barcode.FORMAT_CODE_128;
            case CODE_39: return Barcode.FORMAT_CODE_39;
            case DATA_MATRIX: return Barcode.FORMAT_DATA_MATRIX;
            case EAN_13: return Barcode.FORMAT_EAN_13;
            case EAN_8: return Barcode.FORMAT_EAN_8;
            case ITF: return Barcode.FORMAT_ITF;
            case QR_CODE: return Barcode.FORMAT_QR_CODE;
            case UPC_A: return Barcode.FORMAT_UPC_A;
            case UPC_E: return Barcode.FORMAT_UPC_E;
            // Codabar, PDF417 and Aztec results land here as FORMAT_UNKNOWN, though ML Kit reports
            // their own formats.
            default: return Barcode.FORMAT_UNKNOWN;
        }
    }
}
