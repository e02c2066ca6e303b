/*
 * Static helpers for a screen recorder: registering and deleting files in the media store,
 * formatting millisecond durations, listing recording resolutions, reducing sizes to their
 * simplest ratio, drawing a text watermark, and launching store, toast and activity intents. The
 * class holds no state, so the methods can be called in any order; reduceSize depends on gcd.
 * scanFile, deleteMediaFiles and notifyMediaScanner catch exceptions and only log them, so callers
 * learn of failure from the log alone.
 */
package com.jalrito.screenrecorder.storage;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.jalrito.screenrecorder.R;
import com.jalrito.utilscommon.kts.ui.RecommendAppActivity;
import com.jalrito.utilscommon.log.DebugLog;
import com.jalrito.utilscommon.prefs.SettingsStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MediaUtils {
	public static void scanFile(Context context, String filePath) {
		try {
			String[] paths = new String[1];
			paths[0] = filePath;
			// The completion listener only logs the scanned path; the caller is not told when
			// scanning ends.
			MediaScannerConnection.scanFile(context, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
				@Override
				public void onScanCompleted(String path, Uri uri) {
					DebugLog.verbose(this.toString(), "SCAN COMPLETED: " + path);
				}
			});
		} catch (Exception e) {
			DebugLog.error("com.jalrito.screenrecorder", "Error : " + e.getMessage());
		}
	}

	public static Animation createBlinkAnimation() {
		// Fades from opaque to transparent over 600 ms and then back, so one full blink takes 1200
		// ms and repeats until the animation is cancelled.
		Animation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(600);
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatCount(Animation.INFINITE);
		anim.setRepeatMode(Animation.REVERSE);
		return anim;
	}

	public static boolean isRatingEligible(SettingsStore settingsStore) {
		// Both conditions must hold, and a count above 3 means at least the fourth recorded open.
		return settingsStore.getForceRemoveOpenApp() && settingsStore.getCountOpenApp() > 3;
	}

	public static int scaleForDensity(int value, Context context) {
		int densityDpi = context.getResources().getDisplayMetrics().densityDpi ;
		// The factor is densityDpi / 160, so 480 dpi gives 3, 240 dpi gives 1.5 and 120 dpi gives
		// 0.75; the product is truncated.
		return (int) (value * (densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
	}

	public static Bitmap addTextWatermark(Context context, int background, String watermarkTitle, String watermarkDescription) {
		Resources resources = context.getResources();
		float scale = resources.getDisplayMetrics().density;
		// The decoded resource is copied into a mutable bitmap, so the text is drawn on the copy
		// and the decoded original is left as it was.
		Bitmap bitmap = BitmapFactory.decodeResource(resources, background);
		Bitmap.Config bitmapConfig = bitmap.getConfig();
		// Fallback option in the rare case that the config is null
		if (bitmapConfig == null)
			bitmapConfig = Bitmap.Config.ARGB_8888;
		// Remove the reliance on changing the original Bitmap
		bitmap = bitmap.copy(bitmapConfig, true);
		// New Canvas
		Canvas canvas = new Canvas(bitmap);
		// New Paint
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Secondary text color
		int color = ContextCompat.getColor(context, R.color.dark_secondary_text);
		paint.setColor(color);
		// Textsize in DIP
		int textSizeDip = 24;
		// The size scales with screen density, so a density of 3 gives 72 px.
		int textSize = (int) (textSizeDip * scale);
		paint.setTextSize(textSize);
		// White Shadow
		float radius = 1;
		float x = 0;
		float y = 1;
		paint.setShadowLayer(radius, x, y, android.graphics.Color.WHITE);
		Rect textBounds = new Rect();
		paint.getTextBounds(watermarkTitle, 0, watermarkTitle.length(), textBounds);
		int titleX = (bitmap.getWidth() - textBounds.width()) / 2;
		// This call overwrites textBounds, so the description and the vertical position use the
		// description's bounds.
		paint.getTextBounds(watermarkDescription, 0, watermarkDescription.length(), textBounds);
		int textX = (bitmap.getWidth() - textBounds.width()) / 2;
		// Both lines are centred horizontally. The title baseline is placed so that a block of the
		// description's height would sit centred vertically, and the description is drawn one line
		// height (descent minus ascent) lower.
		int textY = (bitmap.getHeight() + textBounds.height()) / 2;

		canvas.drawText(watermarkTitle, titleX, textY, paint);
		textY = (int) (textY + (-paint.ascent() + paint.descent()));
		canvas.drawText(watermarkDescription, textX, textY, paint);

		return bitmap;
	}

	public static List<String> getSupportedResolutions(int width, int height) {
		List<String> resolution = new ArrayList<String>();
		List<String> value = new ArrayList<String>();
		value.add("3840x2160");
		value.add("1920x1080");
		value.add("1280x720");
		value.add("854x480");
		value.add("640x360");
		value.add("426x240");
		value.add("256x144");

		// A resolution is kept unless its height exceeds both the screen's shorter side and 1080,
		// so entries up to 1080 always stay. For a 720x1280 screen, 3840x2160 is dropped, but
		// 1920x1080 is kept.
		for (String resolutionText : value) {
			if (!resolutionText.equals("")) {
				String[] screenSize = resolutionText.split("x");
				int resolutionHeight = Integer.parseInt(screenSize[1]);
				if (width >= height) {
					if (resolutionHeight > height && resolutionHeight > 1080) continue;
					resolution.add(resolutionText);
				}
				else {
					if (resolutionHeight > width && resolutionHeight > 1080) continue;
					resolution.add(resolutionText);
				}
			}
		}


		return resolution;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static Size reduceSize(Size size) {
		// Example: 1920x1080 has gcd 120, giving 16x9; gcd returns 1 for a zero side, so this
		// never divides by zero.
		int gcd = gcd(size.getWidth(), size.getHeight());
		return new Size(size.getWidth()/gcd, size.getHeight()/gcd);
	}

	public static int gcd(int p, int q) {
		int a = Math.abs(p);
		int b = Math.abs(q);
		// A zero on either side returns 1 instead of the other value. This keeps callers that
		// divide by the result away from zero.
		if (a == 0 || b == 0) return 1;

		// Subtraction-based Euclidean algorithm
		while (a != b) {
			if (a > b) {
				a -= b;
			} else {
				b -= a;
			}
		}
		return a;
	}

	public static String stackTraceToString(Throwable e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// The full trace, including causes, is printed into the in-memory writer and returned as
		// text.
		e.printStackTrace(pw);

		return sw.toString();
	}

	public static String formatDuration(long duration) {
		long durationSecond = (duration / 1000) % 60;
		long durationMinute = (duration / (1000 * 60)) % 60;
		// Example: 3725000 ms gives 5 s, 62 % 60 = 2 min and 1 h, so the result is "1:02:05",
		// while 125000 ms gives "02:05". Hours wrap at 24, so whole days are dropped.
		long durationHour = (duration / (1000 * 60 * 60)) % 24;

		String format;
		if (durationHour == 0) {
			format = String.format("%02d:%02d", durationMinute, durationSecond);
		} else {
			format = String.format("%d:%02d:%02d", durationHour, durationMinute, durationSecond);
		}

		return format;
	}

	public static String formatDurationWithCentiseconds(long duration) {
		// Example: 61234 ms gives 6123 % 100 = 23 centiseconds, 1 s and 1 min, so the result is
		// "01:01.23".
		long durationCentisecond = (duration / 10) % 100;
		long durationSecond = (duration / 1000) % 60;
		long durationMinute = (duration / (1000 * 60)) % 60;
		long durationHour = (duration / (1000 * 60 * 60)) % 24;

		String format;
		if (durationHour == 0) {
			format = String.format("%02d:%02d.%02d", durationMinute, durationSecond, durationCentisecond);
		} else {
			format = String.format("%d:%02d:%02d.%02d", durationHour, durationMinute, durationSecond, durationCentisecond);
		}

		return format;
	}

	public static String formatMinutesSeconds(long duration) {
		long durationSecond = (duration / 1000) % 60;
		// Minutes wrap at 60 and hours are not shown, so 3725000 ms gives "02:05".
		long durationMinute = (duration / (1000 * 60)) % 60;

		String format;
		format = String.format("%02d:%02d", durationMinute, durationSecond);
		return format;
	}
	public static void rateApp(Context context) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
		} catch (Exception exc) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
		}
	}

	public static void openRecommendedApp(Context context) {
		context.startActivity(new Intent(context, RecommendAppActivity.class));
	}

	public static boolean isRandomChance(int chance) {
		// For a positive chance n, the result is true with probability 1/n, and always true for 1.
		// Zero or negative returns false before nextInt, which would throw on those values.
		return chance > 0 && new Random().nextInt(chance) == 0;
	}

	public static void deleteMediaFiles(Context context, List<String> videoFilePaths) {
		try {
			String[] projection = { MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.TITLE };
			// One "_data=?" clause is appended per path and joined with OR, and the paths
			// themselves are passed as the arguments. Two paths give "_data=? OR _data=?".
			String selection = "";

			// An empty list returns here, before any query is made.
			if (videoFilePaths.size() == 0) {
				return;
			}

			final String[] fileNames = videoFilePaths.toArray(new String[videoFilePaths.size()]);

			for (String fileName : fileNames) {
				if (!selection.equals("")) {
					selection += " OR ";
				}

				selection += MediaStore.Files.FileColumns.DATA + "=?";
			}

			Cursor cursor = null;
			Uri uri = MediaStore.Files.getContentUri("external");

			cursor = context.getContentResolver().query(uri, projection, selection, fileNames, null);

			if (cursor != null) {
				cursor.moveToFirst();

				// Each matched row is deleted by its id. A failed delete is logged, and the loop
				// moves on to the next row.
				while (!cursor.isAfterLast()) {
					String title = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.TITLE));
					DebugLog.verbose("com.jalrito.screenrecorder", "TITLE" + title);
					int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));

					Uri deleteUri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id);
					try {
						context.getContentResolver().delete(deleteUri, null, null);
					} catch (Exception exc) {
						DebugLog.error("com.jalrito.screenrecorder", "Error : " + exc.getMessage());
					}

					cursor.moveToNext();
				}

				cursor.close();
			}
		} catch (Exception exc) {
			DebugLog.error("com.jalrito.screenrecorder", "Error : " + exc.getMessage());
		}
	}

	public static void notifyMediaScanner(Context context, String filePath) {
		try {
			Uri uri = Uri.parse("file://" + filePath);
			Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			i.setData(uri);
			context.sendBroadcast(i);
		} catch(Exception exc) {
			DebugLog.error("com.jalrito.screenrecorder", "Error : " + exc.getMessage());
		}
	}

	public static void showCenteredToast(Context context, String text, int length) {
		Toast toast = Toast.makeText(context, text, length);
		// The toast shows at the top centre, 150 px down from the top edge.
		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 150);
		toast.show();
	}

	public static boolean isPathWritable(String pathToCheck) {
		// Verify the path is writable by writing a test file and deleting it
		try {
			// Any existing file at this path is truncated and then deleted by the steps below. If
			// opening, writing or closing throws, the method returns false.
			FileOutputStream fos = new FileOutputStream(pathToCheck);
			try {
				fos.write("Demo".getBytes());
			} finally {
				fos.close();
			}
		} catch (Exception wsExc) {
			return false;
		}

		try {
			// Reached only when the write succeeded. The file is removed either way.
			if (new File(pathToCheck).exists()) {
				new File(pathToCheck).delete();
				// True only when the test write succeeded and the file still exists. An exception
				// while deleting is ignored and gives false.
				return true;
			} else {
				new File(pathToCheck).delete();
			}
		} catch (Exception delExc) {
		}

		return false;
	}
}
