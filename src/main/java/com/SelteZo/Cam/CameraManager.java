/*
 * Scans camera ids upward and opens the first one whose info reports front facing.
 */
package com.SelteZo.Cam;

import android.hardware.Camera;

public class CameraManager {

	/** Opens the front-facing camera; null when the device has none. */
	public static Camera getCameraInstance() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
			Camera.getCameraInfo(id, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				// A second front camera, if any, is never reached.
				return Camera.open(id);
			}
		}
		return null;
	}
}
