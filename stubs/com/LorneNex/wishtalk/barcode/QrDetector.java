// Stand-in for play-services-vision's barcode detector, whose native part comes with the Google Play
// services app and is not operational on this host: reads a QR code from a Frame's bitmap with the
// pure-Java ZXing reader and reports it as a vision Barcode.
package com.LorneNex.wishtalk.barcode;

import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class QrDetector extends Detector<Barcode> {

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        Bitmap picture = frame.getBitmap();
        int width = picture.getWidth(), height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        SparseArray<Barcode> found = new SparseArray<>();
        try {
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels)))).getText();
            Barcode barcode = new Barcode();
            barcode.format = Barcode.QR_CODE;
            barcode.valueFormat = Barcode.TEXT;
            barcode.rawValue = text;
            barcode.displayValue = text;
            found.append(0, barcode);
        } catch (ReaderException e) {
            // no QR code in this frame
        }
        return found;
    }
}
