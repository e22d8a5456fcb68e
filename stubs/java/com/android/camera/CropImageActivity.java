/*
 * Stand-in for the camera app's CropImageActivity: crops the image given as the intent's data to
 * the largest centred frame of aspectX:aspectY, sizes it to outputX x outputY ("scale" lets it be
 * enlarged), shows it and on OK writes it as JPEG to the "output" Uri, returned as the result's
 * data. Views are built in code.
 */
package com.android.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalvatra.util.LogFacade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The crop frame is always the centred one and the screen only offers OK or Cancel, whereas the
 * crop screens of the platform's camera and gallery apps let the user drag and resize the frame.
 */
public class CropImageActivity extends Activity {

	private Bitmap cropped;
	private Uri output;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
		output = (Uri) extras.getParcelable(MediaStore.EXTRA_OUTPUT);
		try {
			cropped = crop(getIntent().getData(), extras);
		} catch (IOException e) {
			LogFacade.warning("CropImageActivity: cannot read " + getIntent().getData(), e);
		}
		if (cropped == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		setContentView(buildViews());
	}

	private Bitmap crop(Uri source, Bundle extras) throws IOException {
		int outputX = extras.getInt("outputX");
		int outputY = extras.getInt("outputY");
		int aspectX = extras.getInt("aspectX");
		int aspectY = extras.getInt("aspectY");
		boolean scale = extras.getBoolean("scale");
		boolean sized = outputX > 0 && outputY > 0;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(source, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		// Without an aspect the output size gives it, else the whole image is kept.
		if (aspectX <= 0 || aspectY <= 0) {
			aspectX = sized ? outputX : options.outWidth;
			aspectY = sized ? outputY : options.outHeight;
		}
		// Decodes at the smallest power-of-two reduction that still leaves the frame at least
		// the output size.
		int sample = 1;
		while (sized && frameWidth(options.outWidth / (sample * 2), options.outHeight / (sample * 2), aspectX, aspectY) >= outputX
				&& frameHeight(options.outWidth / (sample * 2), options.outHeight / (sample * 2), aspectX, aspectY) >= outputY) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap image = decode(source, options);
		if (image == null) {
			return null;
		}
		int w = image.getWidth();
		int h = image.getHeight();
		int frameW = Math.max(1, frameWidth(w, h, aspectX, aspectY));
		int frameH = Math.max(1, frameHeight(w, h, aspectX, aspectY));
		Bitmap frame = Bitmap.createBitmap(image, (w - frameW) / 2, (h - frameH) / 2, frameW, frameH);
		if (!sized || (!scale && frameW <= outputX && frameH <= outputY)) {
			return frame;
		}
		int targetW = scale ? outputX : Math.min(frameW, outputX);
		int targetH = scale ? outputY : Math.min(frameH, outputY);
		return Bitmap.createScaledBitmap(frame, targetW, targetH, true);
	}

	private static int frameWidth(int w, int h, int aspectX, int aspectY) {
		return (long) w * aspectY > (long) h * aspectX ? (int) ((long) h * aspectX / aspectY) : w;
	}

	private static int frameHeight(int w, int h, int aspectX, int aspectY) {
		return (long) w * aspectY > (long) h * aspectX ? h : (int) ((long) w * aspectY / aspectX);
	}

	private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
		InputStream in;
		if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
			in = new FileInputStream(uri.getPath());
		} else {
			in = getContentResolver().openInputStream(uri);
		}
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	private View buildViews() {
		ImageView preview = new ImageView(this);
		preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
		preview.setImageBitmap(cropped);

		Button cancel = new Button(this);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		Button save = new Button(this);
		save.setText(android.R.string.ok);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		LinearLayout buttons = new LinearLayout(this);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		buttons.addView(save, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return root;
	}

	/**
	 * Without an "output" extra the image goes to a new file in the cache folder.
	 */
	private void save() {
		try {
			Uri target = output != null ? output : Uri.fromFile(File.createTempFile("crop", ".jpg", getCacheDir()));
			OutputStream out;
			if (target.getScheme() == null || "file".equals(target.getScheme())) {
				File file = new File(target.getPath());
				if (file.getParentFile() != null) {
					file.getParentFile().mkdirs();
				}
				out = new FileOutputStream(file);
			} else {
				out = getContentResolver().openOutputStream(target);
			}
			try {
				cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
			// The result carries only the Uri of the written file, even when the caller asks for
			// "return-data"; the platform crop screen instead puts the cropped bitmap in the
			// result's "data" extra in that case.
			setResult(RESULT_OK, new Intent().setData(target));
		} catch (IOException e) {
			LogFacade.error("CropImageActivity: cannot write " + output, e);
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
