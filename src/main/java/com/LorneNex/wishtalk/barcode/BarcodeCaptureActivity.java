package com.LorneNex.wishtalk.barcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

/**
 * QR login scanner, started by Settings with request code 989: camera frames go through a barcode
 * detector, and the first QR code found is returned as the Barcode extra "Barcode" with result
 * CommonStatusCodes.SUCCESS.
 */
public class BarcodeCaptureActivity extends Activity implements Detector.Processor<Barcode> {

	private Detector<Barcode> detector;
	private CameraFrames camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		detector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build();
		// The native detector is downloaded by Google Play services; without it QrDetector reads the frames.
		if (!detector.isOperational()) {
			detector.release();
			detector = new QrDetector();
		}
		detector.setProcessor(this);
		camera = new CameraFrames(detector);
		camera.start();
	}

	@Override
	public void receiveDetections(Detector.Detections<Barcode> detections) {
		SparseArray<Barcode> barcodes = detections.getDetectedItems();
		if (barcodes.size() == 0 || isFinishing()) return;
		Intent data = new Intent();
		data.putExtra("Barcode", barcodes.valueAt(0));
		setResult(CommonStatusCodes.SUCCESS, data);
		finish();
	}

	@Override
	public void release() {
	}

	@Override
	protected void onDestroy() {
		camera.stop();
		detector.release();
		super.onDestroy();
	}
}
