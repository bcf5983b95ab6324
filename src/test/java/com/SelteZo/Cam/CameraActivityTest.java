/*
 * Robolectric tests drive CameraActivity through its lifecycle with a fake back camera at id 0 and
 * a front camera at id 1, and a shadow camera whose takePicture delivers a real four-colour JPEG.
 * They check which camera opens and that its preview starts on surface creation, and that the
 * countdown text follows the clock. For the saved file they check its name, size and pixel layout,
 * then the scan broadcast, toast and view intent. They also check that early destruction, or a
 * plain file blocking the folder, leaves nothing saved.
 */
package com.SelteZo.Cam;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.SelteZo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

/**
 * Native graphics mode makes the compressed frame decode to real pixels that getPixel can read
 * back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraActivityTest.JpegCamera.class)
public class CameraActivityTest {

	// The frame's quarters: top-left, top-right, bottom-left, bottom-right
	private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};

	/** Robolectric's camera, handing a real four-colour JPEG to the picture callback. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * The real Camera is handed back to the picture callback as the camera that took the shot.
		 */
		@RealObject Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback picture) {
			// Landscape frame split into four 640x480 quarters.
			Bitmap frame = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(frame);
			Paint paint = new Paint();
			for (int i = 0; i < 4; i++) {
				paint.setColor(COLORS[i]);
				// For i = 3 this draws from (640, 480) to (1280, 960), the bottom-right quarter in
				// white.
				canvas.drawRect(i % 2 * 640, i / 2 * 480, i % 2 * 640 + 640, i / 2 * 480 + 480, paint);
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Full quality keeps the colours close enough for the tolerance of 40 checked later.
			frame.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			// Only the JPEG callback runs, synchronously, and the shutter and raw callbacks are
			// ignored.
			picture.onPictureTaken(bos.toByteArray(), camera);
		}
	}

	private final File folder = new File(
			Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SelteZo");
	private ActivityController<CameraActivity> controller;

	/**
	 * Registered before every launch, so the front camera's lookup must skip id 0 and open id 1.
	 */
	@Before
	public void listBackAndFrontCameras() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(1, front);
	}

	private CameraActivity launch() {
		// setup runs create, start and resume and makes the activity visible.
		controller = Robolectric.buildActivity(CameraActivity.class).setup();
		return controller.get();
	}

	@Test
	public void opensTheFrontCameraAndStartsItsPreview() {
		CameraActivity activity = launch();
		// Id 1 shows that the back camera at id 0 was passed over.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		FrameLayout container = activity.findViewById(R.id.camera_preview);
		CameraPreview preview = (CameraPreview) container.getChildAt(0);
		// Read by reflection, so this breaks if the activity's field is renamed.
		ShadowCamera camera = shadowOf((Camera) ReflectionHelpers.getField(activity, "mCamera"));
		// Robolectric fires no surface callbacks by itself, so nothing previews yet.
		assertFalse(camera.isPreviewing());

		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// Calls every registered callback as the system would when the surface appears.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		assertTrue(camera.isPreviewing());
		assertSame(holder, camera.getPreviewDisplay());
		assertEquals(90, camera.getDisplayOrientation());
	}

	@Test
	public void countsDownThreeTwoOneThenSmile() {
		// Showing the window moves the clock on after onCreate has started the countdown
		long start = SystemClock.uptimeMillis();
		CameraActivity activity = launch();
		TextView text = activity.findViewById(R.id.textView1);
		// Left: 3900, 3800, 2800, 1800, 1200 and 1100 ms
		long[] elapsed = {2100, 2200, 3200, 4200, 4800, 4900};
		String[] shown = {"", "3", "2", "1", "1", activity.getString(R.string.smile)};
		for (int i = 0; i < elapsed.length; i++) {
			// Idling up to a fixed offset from start keeps each check at its intended moment,
			// whatever time the launch used.
			ShadowLooper.idleMainLooper(start + elapsed[i] - SystemClock.uptimeMillis(), MILLISECONDS);
			assertEquals(shown[i], text.getText().toString());
		}
	}

	@Test
	public void savesTheMirroredUprightPictureAndOpensIt() throws Exception {
		CameraActivity activity = launch();
		// 6000 ms outlasts the whole countdown and the picture that follows it.
		ShadowLooper.idleMainLooper(6000, MILLISECONDS);

		File[] files = folder.listFiles();
		assertEquals(1, files.length);
		// The name must be IMG_, eight digits, an underscore, six digits and .jpg.
		assertTrue(files[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
		byte[] bytes = Files.readAllBytes(files[0].toPath());
		Bitmap saved = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		// The 1280x960 frame comes back halved and turned to portrait: 960 / 2 = 480 wide, 1280 /
		// 2 = 640 high.
		assertEquals(480, saved.getWidth());
		assertEquals(640, saved.getHeight());
		// Top-right and bottom-left stay, top-left and bottom-right trade places
		int[] from = {3, 1, 2, 0};
		for (int i = 0; i < 4; i++) {
			// Samples the centre of each quarter of the 480x640 image, for example i = 1 gives
			// (360, 160).
			int pixel = saved.getPixel(i % 2 * 240 + 120, i / 2 * 320 + 160);
			// Shifts 0, 8 and 16 compare blue, green and red, and alpha is not checked.
			for (int shift = 0; shift < 24; shift += 8) {
				assertTrue(Math.abs((COLORS[from[i]] >> shift & 255) - (pixel >> shift & 255)) < 40);
			}
		}

		Uri uri = Uri.fromFile(files[0]);
		// The media scan must be the first broadcast sent.
		Intent scan = shadowOf(activity).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(uri, scan.getData());
		assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		assertEquals(uri, view.getData());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void takesNoPictureWhenDestroyedEarly() {
		launch();
		// 3000 ms stops partway through the countdown.
		ShadowLooper.idleMainLooper(3000, MILLISECONDS);
		controller.pause().stop().destroy();
		ShadowLooper.idleMainLooper(6000, MILLISECONDS);
		// No folder means the save step never ran.
		assertFalse(folder.exists());
		assertTrue(shadowOf((Camera) ReflectionHelpers.getField(controller.get(), "mCamera")).isReleased());
	}

	@Test
	public void savesNothingWhenTheFolderCannotBeMade() throws Exception {
		folder.getParentFile().mkdirs();
		// A plain file at the folder's path keeps a directory from being made there.
		assertTrue(folder.createNewFile());
		CameraActivity activity = launch();
		ShadowLooper.idleMainLooper(6000, MILLISECONDS);

		assertTrue(folder.isFile());
		// Once the folder fails, no scan, toast or viewer follows.
		assertTrue(shadowOf(activity).getBroadcastIntents().isEmpty());
		assertEquals(0, ShadowToast.shownToastCount());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
