package com.LorneNex.wishtalk.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BarcodeCaptureActivityTest {

    private static Bitmap qrPicture(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++)
                b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        return b;
    }

    @Test
    public void scannedQrLoginIsReturnedAsBarcode() throws Exception {
        String login = "{\"user\":\"1001\",\"password\":\"pw\",\"server\":\"127.0.0.1:5060\"}";
        // as QrLoginClickListener starts it
        Intent start = new Intent(RuntimeEnvironment.getApplication(), BarcodeCaptureActivity.class)
                .putExtra("AutoFocus", true).putExtra("UseFlash", false);
        Activity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, start).setup().get();

        CameraFrames.open.show(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        assertFalse("a frame without a code keeps scanning", scanner.isFinishing());

        CameraFrames.open.show(qrPicture(login));
        assertTrue(scanner.isFinishing());
        assertEquals(CommonStatusCodes.SUCCESS, shadowOf(scanner).getResultCode());
        Barcode barcode = shadowOf(scanner).getResultIntent().getParcelableExtra("Barcode");
        assertEquals(login, barcode.displayValue);
        assertEquals(Barcode.QR_CODE, barcode.format);
    }
}
