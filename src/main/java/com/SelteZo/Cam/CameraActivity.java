/*
 * Shows a live camera preview, runs a six-second countdown on a text view, and takes one picture
 * when the countdown ends. The JPEG bytes passed to the picture callback are downsampled, flipped
 * and rotated to match the display rotation, then re-encoded and written to a timestamped file
 * under the public Pictures folder. After a successful write, the file is sent to the media
 * scanner and opened in a viewer, and the activity finishes. onDestroy cancels the countdown
 * before releasing the camera, so onFinish cannot call takePicture on a released camera.
 */
package com.SelteZo.Cam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.SelteZo.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraActivity extends Activity {

	/**
	 * Opened in onCreate, used by the countdown's onFinish and released in onDestroy, which guards
	 * against null.
	 */
	private Camera mCamera;
	private CameraPreview mPreview;
	private File pictureFile;
	private TextView countText;
	private CountDownTimer counter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);

		// Create an instance of Camera
		mCamera = CameraManager.getCameraInstance();

		// Create our Preview view and set it as the content of our activity.
		mPreview = new CameraPreview(this, mCamera);
		FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
		preview.addView(mPreview);

		// Start the countdown that takes the picture when it finishes
		startCountDownTimer();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		
		// Cancelling first stops onFinish from calling takePicture on the camera released below.
		stopCountDownTimer();
		// Free the camera so that the next launch can open it.
		if (mCamera != null) mCamera.release();
		super.onDestroy();
	}

	/**
	 * Receives the JPEG data from takePicture. A null output file ends it silently, and a failed
	 * save skips the scanner, toast and viewer.
	 */
	private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera cam) {

			pictureFile = getOutputMediaFile();
			if (pictureFile == null) {

				return;

			}
			boolean saved = savePicture(data, pictureFile);
			if (saved) {

				refreshGallery(pictureFile);
				Toast.makeText(CameraActivity.this.getApplicationContext(),
						R.string.saved, Toast.LENGTH_SHORT).show();
				openPictureInGallery(pictureFile);

			}
		}
	};

	/**
	 * Returns true only when the transformed image has been written and the stream closed; open or
	 * write failures are logged and return false.
	 */
	@SuppressLint("NewApi")
	private boolean savePicture(byte[] data, File pictureFile) {

		try {

			final String TAG = "log";
			// Determine the width/height of the image
			int width = 640;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decode only the bounds first
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			Log.d(TAG, "Bitmap is " + options.outWidth + "x" + options.outHeight);
			// Calculate inSampleSize
			float sample = (options.outWidth / width);
			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			options.inSampleSize = (int) sample;
			Log.d(TAG, "Sample size = " + options.inSampleSize);

			Matrix mat = new Matrix();
			int degrees = 90;
			// Maps display rotation to the bitmap angle: a portrait screen (ROTATION_0) turns the
			// image by -90 degrees, and the initial 90 is kept only if no case matches.
			switch (getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_0: // This is display orientation
				degrees = -90;
				break;
			case Surface.ROTATION_90:
				degrees = 0;
				break; // Landscape left
			case Surface.ROTATION_180:
				degrees = 90;
				break; // upside down
			case Surface.ROTATION_270:
				degrees = 180;
				break;// Landscape right
			}
			// Mirror the front camera image, then rotate it upright
			mat.preScale(-1, 1);
			mat.preRotate(degrees);
			Bitmap orgPicture = BitmapFactory.decodeByteArray(data, 0,
					data.length, options);
			// Filtered copy with the matrix applied; width and height swap when degrees is plus or
			// minus 90.
			Bitmap rotatedPicture = Bitmap.createBitmap(orgPicture, 0, 0,
					orgPicture.getWidth(), orgPicture.getHeight(), mat, true);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Re-encodes at quality 100 so the file holds the transformed pixels, not the camera's
			// original bytes.
			rotatedPicture.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			byte[] rotatedData = bos.toByteArray();

			FileOutputStream fos = new FileOutputStream(pictureFile);
			try {
				fos.write(rotatedData);
			} finally {
				fos.close();
			}
			return true;

		} catch (FileNotFoundException e) {
			Log.d("SelteZo", "failed to open picture file", e);
			return false;

		} catch (IOException e) {
			Log.d("SelteZo", "failed to write picture", e);
			return false;
		}
	}

	private void hideButton() {
		final ImageButton button = (ImageButton) findViewById(R.id.image_button);
		button.setVisibility(View.GONE);

	}

	protected static final File imageFileName = null;

	private void showLinearLayout() {
		final LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout);
		layout.setVisibility(View.VISIBLE);
	}

	private void hideLinearLayout() {
		final LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout);
		layout.setVisibility(View.GONE);

	}

	/**
	 * Ticks every 100 ms over 6000 ms. Seconds appear only below 3900 ms (3850 shows "3"), and
	 * below 1200 ms the smile text overwrites the digit in the same tick.
	 */
	private void startCountDownTimer() {
		countText = (TextView) findViewById(R.id.textView1);
		counter = new CountDownTimer(6000, 100) {

			public void onTick(long millisUntilFinished) {
				if(millisUntilFinished < 3900) countText.setText("" + millisUntilFinished / 1000);
				if(millisUntilFinished < 1200) countText.setText(R.string.smile);
			}

			public void onFinish() {
				mCamera.takePicture(null, null, mPicture);
			}
		}.start();
	}

	private void stopCountDownTimer() {
		if (counter != null) counter.cancel();
	}

	@SuppressLint("NewApi")
	private static File getOutputMediaFile() {

		// External sdcard location
		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"SelteZo");
		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d("SelteZo", "failed to create directory");
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		File mediaFile = new File(mediaStorageDir.getPath() + File.separator
				+ "IMG_" + timeStamp + ".jpg");
		return mediaFile;
	}

	private void refreshGallery(File pictureFile) {

		// Tell the media scanner about the new file so that it is
		// immediately available to the user.
		Intent mediaIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(pictureFile));
		// Asks the media scanner to index this single file so gallery apps can list it.
		sendBroadcast(mediaIntent);

	}

	private void openPictureInGallery(File pictureFile) {
		Intent newIntent = new Intent();
		newIntent.setAction(Intent.ACTION_VIEW);
		newIntent.setDataAndType(Uri.fromFile(pictureFile), "image/*");
		startActivity(newIntent);
		// Ends this activity right after starting the viewer; onDestroy then cancels the timer and
		// releases the camera.
		finish();

	}
	
	@Override
	public void finish(){
		super.finish();
	}
}
