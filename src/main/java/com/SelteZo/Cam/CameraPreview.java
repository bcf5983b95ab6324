/*
 * A surface view that registers itself as its own holder callback, so the camera it was given is
 * bound to the surface and started only in surfaceCreated. Size changes and destruction do nothing
 * here.
 */
package com.SelteZo.Cam;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/** Shows the camera's live preview once the surface exists. */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private Camera mCamera;

	public CameraPreview(Context context, Camera camera) {
		super(context);
		mCamera = camera;
		// Without this registration surfaceCreated never runs and the preview never starts.
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera.setPreviewDisplay(holder);
			// The sensor lies landscape: turn the preview upright in the portrait screen
			mCamera.setDisplayOrientation(90);
			mCamera.startPreview();
		} catch (IOException e) {
			// When setPreviewDisplay throws, startPreview is skipped and the failure is only
			// logged, so the caller sees no error.
			Log.d("SelteZo", "Error setting camera preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
