package com.LorneNex.wishtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.LorneNex.wishtalk.barcode.BarcodeCaptureActivity;
import com.LorneNex.wishtalk.barcode.CameraFrames;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.TimeUnit;

/** A new user scans the provider's code from the launcher's login form (QrLoginClickListener, 989). */
@RunWith(RobolectricTestRunner.class)
public class QrLoginTest {

    @Test
    public void scannedQrCodeFillsUserPasswordAndServer() throws Exception {
        CommonGui.settingsMap.clear();
        CommonGui.accounts.clear();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        View qr = settings.findViewById(R.id.btn_qr_login);
        assertTrue(qr.isShown());
        qr.performClick();

        ShadowActivity.IntentForResult scan = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(989, scan.requestCode);
        Activity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan.intent).setup().get();
        BitMatrix m = new QRCodeWriter().encode("{\"user\":\"1001\",\"password\":\"pw\",\"server\":\"127.0.0.1:5060\"}",
                BarcodeFormat.QR_CODE, 200, 200);
        Bitmap code = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++) for (int x = 0; x < 200; x++) code.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        CameraFrames.open.show(code);
        shadowOf(settings).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

        assertEquals("1001", Settings.getParameter("sipusername"));
        assertEquals("pw", Settings.getParameter("password"));
        assertEquals("127.0.0.1:5060", Settings.getParameter("serveraddress_user"));

        // 3 s later it logs in by itself: the account is saved and the phone tab opens
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        Intent next = null;
        for (int i = 0; i < 500 && (next == null || !next.getComponent().getClassName().equals(TabAct.class.getName())); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(settings).getNextStartedActivity();
        }
        assertEquals(TabAct.class.getName(), next.getComponent().getClassName());
        assertEquals("1001", CommonGui.getActiveAccount().get(0));
    }
}
