package com.LorneNex.wishtalk;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The local camera preview of a video call: shows the frames of the given camera while its
 * surface exists.
 */
public final class VideoPreview extends SurfaceView implements SurfaceHolder.Callback
{
	private final Camera camera;

	public VideoPreview(Context context, Camera camera)
	{
		super(context);
		this.camera = camera;
		getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		try
		{
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2, "videopreview surfaceCreated", e);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		try
		{
			camera.stopPreview();
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2, "videopreview surfaceDestroyed", e);
		}
	}
}
