// Stand-in for the device camera, which this host does not have: the pictures in front of the lens
// are handed to show(Bitmap), and each goes to the detector as a play-services-vision Frame, as
// CameraSource does with its preview frames.
package com.LorneNex.wishtalk.barcode;

import android.graphics.Bitmap;
import android.os.SystemClock;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

public class CameraFrames {

    /** The camera that is open now, or null. */
    public static CameraFrames open;

    private final Detector<?> detector;
    private int frameId;

    public CameraFrames(Detector<?> detector) {
        this.detector = detector;
    }

    public void start() {
        open = this;
    }

    public void stop() {
        if (open == this) open = null;
    }

    public void show(Bitmap picture) {
        detector.receiveFrame(new Frame.Builder().setBitmap(picture).setId(frameId++)
                .setTimestampMillis(SystemClock.elapsedRealtime()).build());
    }
}
