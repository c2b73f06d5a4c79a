/*
 * Static helpers used across the app: media sniffing and loading (GIF detection, Glide bitmap
 * loads, image dimensions, EXIF orientation, the mp4 moov atom), saving media under the public
 * pictures directory with a media-scanner broadcast, MediaStore album queries, view animations,
 * invite intents, resource lookups and a timer-driven text spinner. Several methods take their
 * context from BridaNor.getContext() instead of a parameter, so the application object must be
 * ready before they run. The Glide loads in loadBitmapSync and loadBitmap block the caller with
 * submit().get(), while loadBitmapAsync does the same work on AsyncTask's executor and posts back
 * to the UI thread. The spinner types cooperate: startSpinner starts a RepeatingTimer whose
 * SpinnerTask posts a message every 100 ms to a SpinnerHandler that advances the glyph. Many
 * helpers swallow exceptions and return null, 0, false or an empty list instead of throwing.
 */
package net.bridanor.bridanor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.VectorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.bridanor.bridanor.Activities.CameraActivity;
import net.bridanor.bridanor.Activities.PageNewMessageActivity;

import org.json.JSONArray;

/**
 * Every member is static, including the nested classes, so helpers are called as AppStorage.name
 * without an instance; the only class-level values are gifMagic and thumbSize.
 */
public class AppStorage {

  // Makes the activity's window ignore touch events.
  public static void blockTouches(Activity act)
	{
    act.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}

  /**
   * Counterpart to blockTouches. Clearing only FLAG_NOT_TOUCHABLE restores input and leaves the
   * window's other flags as they were; each blockTouches needs a matching call here, or the window
   * keeps ignoring touches.
   */
  public static void unblockTouches(Activity act)
	{
    act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}

  /**
   * Signature compared with the first three bytes of image data in isGifBytes; isGifStream and
   * isGifFile read exactly that many bytes before delegating.
   */
  static byte[] gifMagic = { 0x47, 0x49, 0x46 };

  public static boolean isGifUri(Uri uri)
	{
		// Decides by the MIME type that the ContentResolver reports, without reading any content.
		// A provider that reports no type gives null and so false, and the comparison ignores
		// case, so IMAGE/GIF matches as well.
		ContentResolver contentResolver = BridaNor.getContext().getContentResolver();
    String MimeType = contentResolver.getType(uri);
		return MimeType != null && MimeType.equalsIgnoreCase("image/gif");
	}

  public static boolean isGifBytes(byte[] bytes)
	{
		// Null input or fewer than three bytes gives false; only the first three bytes are
		// compared, so a large buffer needs just its header to match.
		if (bytes != null && bytes.length >= 3)
		{
			byte[] head = new byte[3];
			System.arraycopy(bytes, 0, head, 0, head.length);
			if (Arrays.equals(head, gifMagic))
      {
      	return true;
			}
		}
    return false;
	}

  public static boolean isGifStream(InputStream inputStream)
	{
		if (inputStream == null)
		{
			return false;
		}
		try
		{
			byte[] head = new byte[3];
			// read may fill fewer than three bytes; unfilled slots stay zero and then fail the
			// signature check. The stream advances by the bytes read and is not closed here, so a
			// caller reusing it must allow for the consumed header.
			inputStream.read(head,0,head.length);
    	return (isGifBytes(head));
		}
		catch (Exception e)
		{
		}
		return false;
	}

  public static boolean isGifFile(File file)
	{
		if (file == null)
		{
			return false;
		}
		try
		{
			byte[] head = new byte[3];
			// Opens the file, reads at most three bytes and closes it; a missing or unreadable
			// file throws into the catch and gives false.
			FileInputStream fis = new FileInputStream(file);
			fis.read(head,0,head.length);
			fis.close();
    	return (isGifBytes(head));
		}
		catch (Exception e)
		{
		}
		return false;
	}

	public static boolean isGifSource(Object imgObj)
	{
		// Dispatches on runtime type: byte[], File and Uri use their own checks, and anything
		// else, including null or a String path, gives false. saveMedia relies on this to choose
		// the .gif or .jpg extension.
		if (imgObj instanceof byte[])
		{
			return AppStorage.isGifBytes((byte[])imgObj);
		}
		else if (imgObj instanceof File)
		{
			return AppStorage.isGifFile((File)imgObj);
		}
		else if (imgObj instanceof Uri)
		{
			return AppStorage.isGifUri((Uri)imgObj);
		}
		return false;
	}

	/**
	 * Pixel bound for both sides of loadBitmapSync's result. CENTER_INSIDE keeps the aspect ratio,
	 * so a 4000x3000 source comes back at about 1000x750.
	 */
	static int thumbSize = 1000;

  public static Bitmap loadBitmapSync(Object imgObj)
	{
		try
		{
			// Blocks the calling thread until Glide finishes. Skipping the memory cache while
			// keeping DiskCacheStrategy.ALL means every call decodes again but can reuse source or
			// resized data cached on disk. Any failure, including an unreadable source or an
			// interrupted wait, returns null.
			RequestOptions requestOptions = new RequestOptions()
				.override(thumbSize, thumbSize)
				.downsample(DownsampleStrategy.CENTER_INSIDE)
				.skipMemoryCache( true )
				.diskCacheStrategy(DiskCacheStrategy.ALL);
			return (Glide.with(BridaNor.getContext()).asBitmap().load(imgObj).apply(requestOptions).submit().get());
		}
		catch (Exception _e)
		{
		}
		return null;
	}

  /**
   * Returns null at once; the bitmap reaches the caller later through
   * activity.prepareLinkThumbnail. A null activity returns before any work is queued.
   */
  public static Bitmap loadBitmapAsync(final PageNewMessageActivity activity, final Object imgObj, final int width, final int height)
	{
		if (activity == null) return null;

		AsyncTask.execute(new Runnable() {
      @Override
      public void run() {
				try
				{
					RequestOptions requestOptions = new RequestOptions()
						.override(width, height)
						.downsample(DownsampleStrategy.CENTER_INSIDE)
						.skipMemoryCache( true )
						.diskCacheStrategy(DiskCacheStrategy.ALL);

					// width and height come from the outer call, so this request is sized by the
					// caller and not by thumbSize.
					final Bitmap bitmap = (Glide.with(BridaNor.getContext()).asBitmap().load(imgObj).apply(requestOptions).submit().get());
					// On success the bitmap is handed over on the UI thread; on failure the catch
					// passes null to prepareLinkThumbnail directly.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							activity.prepareLinkThumbnail(bitmap);
						}
					});
				}
				catch (Exception _e)
				{
					activity.prepareLinkThumbnail(null);
				}
			}
		});
		return null;
	}

  public static void deleteTempFiles(Context context)
	{
    // Only top-level files in the app's internal files directory whose names begin with one of
    // these prefixes are removed; subdirectories and other files stay. The match is case-sensitive
    // startsWith, so videoClip.mp4 is removed but Video.mp4 is not.
    String[] filters = { "secret", "cover", "video", "movie", "swapped" };
    File tmpPath = context.getFilesDir();
    if (tmpPath.isDirectory())
    {
      for (File f : tmpPath.listFiles())
      {
        if (f.isFile())
        {
          if (AppStorage.startsWithAny(f.getName(), filters))
          {
            try
            {
              // File.delete reports failure by returning false, which is not checked; the try only
              // guards against runtime errors such as a SecurityException.
              f.delete();
            }
            catch(Exception _e)
            {
            }
          }
        }
			}
    }
	}

  public static int getExifOrientation(byte[] imageData)
	{
		try
		{
			// Parses the whole array with metadata-extractor and returns the raw EXIF orientation;
			// 0 means no tag or a parse failure, outside the tag's defined range of 1 to 8.
			return readOrientationTag(ImageMetadataReader.readMetadata(new ByteArrayInputStream(imageData)));
		}
		catch (Exception e)
		{
		}
		return 0;
	}

  public static int readOrientationTag(Metadata fileMetadata)
  {
		try
		{
	    // getFirstDirectoryOfType returns null when the image has no IFD0 directory; the resulting
	    // exception is caught and gives 0, as does a tag that cannot be read as an int.
	    Directory exifIFD0Directory = fileMetadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
	    if (exifIFD0Directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION))
			{
				return(exifIFD0Directory.getInt(ExifIFD0Directory.TAG_ORIENTATION));
			}
		}
		catch (Exception e)
		{
		}
		return 0;
  }

  public static void copyFile(File sourceFile, File targetFile) throws IOException
	{
		// Opened before the try, so when the source cannot be opened there is nothing to close and
		// the FileNotFoundException reaches the caller.
		FileInputStream inputStream = new FileInputStream(sourceFile);
		FileOutputStream outputStream = null;
		try
		{
			outputStream = new FileOutputStream(targetFile);
			FileChannel inChannel = inputStream.getChannel();
			FileChannel outChannel = outputStream.getChannel();
			// Copies from offset 0 for the source's size at that moment; the target stream opens
			// in overwrite mode, so an existing target is truncated first.
			inChannel.transferTo(0, inChannel.size(), outChannel);
		}
		finally
		{
			// Both streams are closed whether or not the copy succeeds; outputStream is still null
			// when creating the target threw.
			inputStream.close();
			if (outputStream != null)
				outputStream.close();
		}
	}

  /**
   * Writes media into a new file under the public pictures directory and asks the media scanner to
   * index it. byte[] input is written straight to the new file, which is returned; a File is
   * copied with copyFile. Any other type fails the File cast, lands in the catch and returns null,
   * as does any I/O error.
   */
  public static File saveMedia(Object mediaObj, boolean useVideoName)
	{
		// The GIF check runs before writing so the extension follows the content: GIF data gets
		// .gif, other data .jpg, unless useVideoName forces .mp4.
		File mediaFile = createMediaFile(useVideoName, AppStorage.isGifSource(mediaObj));
		if (mediaObj instanceof byte[])
		{
			try
			{
				FileOutputStream fileStream = new FileOutputStream(mediaFile,false);
				fileStream.write((byte[])mediaObj);
				fileStream.close();
				// The scan broadcast lets gallery apps see the saved file; it is sent after the
				// stream is closed so the scanner finds the complete file.
				Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
				mediaScanIntent.setData(Uri.fromFile(mediaFile));
				BridaNor.getContext().sendBroadcast(mediaScanIntent);
				return mediaFile;
			}
			catch (Exception e)
			{
				return null;
			}
		}
		else
		{
			try
			{
				AppStorage.copyFile((File)mediaObj, mediaFile);
				// The broadcast is skipped when the copy left no file or an empty one, so a
				// zero-length result is not indexed.
				if (mediaFile.exists() && mediaFile.length() > 0)
				{
					Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
					mediaScanIntent.setData(Uri.fromFile(mediaFile));
					BridaNor.getContext().sendBroadcast(mediaScanIntent);
				}
				return (File)mediaObj;
			}
			catch (Exception e)
			{
				return null;
			}
		}
	}

  private static File createMediaFile(boolean useVideoName, boolean isGifImage)
	{
		// The name carries a timestamp down to milliseconds, so two saves within the same
		// millisecond produce the same name; the clash check below handles that case.
		String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
		String ext = isGifImage ? "gif" : "jpg";
		String prefix = "image";
		String fileName = "image-"+timestamp + "." + ext;
		if (useVideoName)
		{
			ext = "mp4";
			prefix = "video";
			fileName = "video-"+timestamp + ".mp4";
		}
		// From API 10 the base is the public DCIM directory, below it the storage root; the app's
		// own subfolder under it is created when absent.
		File baseDir = (Build.VERSION.SDK_INT >= 10
        ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
				: Environment.getExternalStorageDirectory());
		File saveDir = new File(baseDir.getAbsolutePath() + "/parley.example");
		if (!saveDir.exists())
			saveDir.mkdirs();
		File mediaFile = null;
		mediaFile = new File(saveDir, fileName);
		// On a clash with a non-empty file, a random number from 0 to 99 is appended right after
		// the timestamp, for example video-<timestamp>42.mp4. An existing empty file keeps the
		// first name and is overwritten by the caller.
		if (mediaFile.exists() && mediaFile.length() > 0)
		{
			fileName = prefix + "-"+timestamp + ((int)(Math.random() * 100)) + "." + ext;
			mediaFile = new File(saveDir, fileName);
		}
		return mediaFile;
	}

  /**
   * Deletes depth-first so each directory is already empty when its own delete runs, since
   * File.delete cannot remove a non-empty directory; the results of delete are not checked.
   */
  public static void deleteRecursive(File file)
	{
		if (file.isDirectory())
		{
			File[] children = file.listFiles();
			for (File child : children)
			{
				deleteRecursive(child);
			}
		}
		file.delete();
	}

  public static void setEnabledRecursive(boolean enabled, View view)
	{
		// The view is set before its children, then the whole subtree is walked; an exception
		// while walking one group stops that group's remaining children but does not reach the
		// caller.
		view.setEnabled(enabled);
		if (view instanceof ViewGroup)
		{
			try
			{
	      ViewGroup viewGroup = (ViewGroup) view;
	      for (int idx = 0; idx < viewGroup.getChildCount(); idx++)
	      {
	          setEnabledRecursive(enabled, viewGroup.getChildAt(idx));
	      }
			}
			catch (Exception _e)
			{
			}
    }
	}

  /**
   * A short press-in of the view: it shrinks to 90% and springs back.
   */
  public static void animateTap(final View view)
	{
		// The expansion starts from withEndAction, so it begins only after the shrink completes;
		// the whole tap takes about 160 ms and ends at full scale.
		view.animate().scaleX(0.9f).scaleY(0.9f).setDuration(80).withEndAction(new Runnable() {
			@Override
			public void run() {
				view.animate().scaleX(1f).scaleY(1f).setDuration(80).start();
			}
		}).start();
	}

  /**
   * The volume keys of a media screen control the media stream.
   */
  public static void prepareActivity(Activity activity)
	{
		activity.setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
	}

  /**
   * Guards against repeated taps: the view is disabled at once and re-enabled 500 ms later through
   * its own message queue. The delayed runnable enables the view whatever its state then, so a
   * view disabled elsewhere in that window is enabled again too.
   */
  public static void disableBriefly(final View view)
	{
		view.setEnabled(false);

		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				view.setEnabled(true);
			}
		}, 500);
	}

  public static void reportScreenshot(int victimUID, int screenType, int value1, int value2)
	{
		// A victimUID of 0 means no target, so nothing is sent. Every value goes as a decimal
		// string; arguments 42, 1, 3, 0 send victimUID=42, type=1, value=3 and subvalue=0 to the
		// screenshot endpoint.
		if (victimUID == 0)
			return;
		Map<String, String> params = new HashMap<String, String>();
		params.put("victimUID",""+victimUID);
		params.put("type",""+screenType);
		params.put("value",""+value1);
		params.put("subvalue",""+value2);
    ApiClient.send("screenshot", params);
	}

  public static int getMaxVideoSeconds()
	{
		// Pro users get a fixed 60; others get whatever CameraActivity.captureMode currently
		// holds, returned as the limit in seconds.
		if (AccountManager.isProUser())
			return 60;
		else
			return CameraActivity.captureMode;
	}

  public static void hideKeyboard(Activity activity)
	{
    try {
      InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
      // Acts only while the input method reports it is accepting text. getCurrentFocus is null
      // when nothing has focus; the exception that follows is swallowed, so the call then does
      // nothing.
      if (imm.isAcceptingText())
        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    } catch (Exception _e) {
    }
	}

  public static void showKeyboard(Activity activity)
	{
    try {
      InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
      // Mirror of hideKeyboard; SHOW_IMPLICIT asks for the keyboard without forcing it, and with
      // no focused view or no text connection nothing happens.
      if (imm.isAcceptingText())
        imm.showSoftInput(activity.getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
    } catch (Exception _e) {
    }
	}

  public static void vibrateShort()
	{
    try
		{
			// A single 20 ms pulse; a missing vibrator service or permission error is swallowed.
			Vibrator v = (Vibrator) BridaNor.getContext().getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(20);
		}
		catch (Exception _e)
		{
		}
	}

  public static void vibratePattern()
	{
    try
		{
			Vibrator vibrator = (Vibrator) BridaNor.getContext().getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator.hasVibrator())
			{
				// Durations in ms alternate off and on, starting with off: no delay, 100 on, 100
				// off, 100 on, giving two pulses over 300 ms; -1 plays the pattern once without
				// repeating.
				vibrator.vibrate(new long[] {0, 100, 100, 100}, -1);
			}
		}
		catch (Exception _e)
		{
		}
	}

  public static Activity findActivity(Context context)
	{
    // Unwraps ContextWrapper layers, such as a theme wrapper around an Activity, until an Activity
    // appears; a null context or a chain that ends in a non-wrapper returns null.
    while (context instanceof ContextWrapper) {
        if (context instanceof Activity) {
            return (Activity)context;
        }
        context = ((ContextWrapper)context).getBaseContext();
    }
    return null;
	}

  public static boolean isDarkMode(Context context)
  {
    // Keeps only the night bits of uiMode; UNDEFINED or any other value counts as light mode.
    int flags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    switch (flags) {
      case Configuration.UI_MODE_NIGHT_YES:
        return true;
      case Configuration.UI_MODE_NIGHT_NO:
        return false;
      default:
        return false;
    }
  }

  /**
   * Null, destroyed and finishing activities count as gone, so callbacks can stop before touching
   * UI. A non-null context that is not an Activity, such as the application, is never reported
   * gone.
   */
  public static boolean isActivityGone(Context context)
	{
		if (context == null)
		{
			return true;
		}
		try
		{
			if (context instanceof Activity)
			{
				if (((Activity)context).isDestroyed() || ((Activity)context).isFinishing())
	        return true;
			}
		}
		catch (Exception e)
		{
		}
		return false;
	}

  /**
   * Sets the icon font and the first spinner glyph on the view, then advances the glyph every 100
   * ms until the returned timer is cancelled; the caller owns the timer and cancels it to stop. A
   * null view returns null with nothing started.
   */
  public static RepeatingTimer startSpinner(final TextView textView)
	{
		if (textView == null)
		{
			return null;
		}
		Typeface font = BridaNor.getIconFont();
    textView.setTypeface(font);
    textView.setText("\uF353");

    RepeatingTimer timer = new RepeatingTimer();

    // The handler binds to the Looper of the calling thread, so startSpinner must run on a thread
    // with a Looper, normally the main thread, where the glyph updates then happen.
    SpinnerHandler handler = new SpinnerHandler(textView);

    TimerTask task = new SpinnerTask(handler, timer);

    // First tick after 100 ms, then every 100 ms; the RepeatingTimer override sets running to
    // true.
    timer.scheduleAtFixedRate(task, 100, 100);

    return timer;
	}

  /**
   * Advances the glyph by one step per message on the thread it was created on. The weak reference
   * lets the TextView be collected while the spinner runs; once it is gone, messages are ignored.
   */
  public static class SpinnerHandler extends Handler {
      private WeakReference<TextView> textRef;
			public SpinnerHandler(TextView textView)
			{
				this.textRef = new WeakReference<TextView>(textView);
			}
      @Override
      public void handleMessage(Message msg) {
      	try
				{
	        TextView textView = this.textRef.get();
					if (textView == null)
					{
						return;
					}
					String text = textView.getText().toString();
					// Cycles through ten glyphs of the icon font, then empty text, then back to
					// the first: eleven frames, a full turn every 1.1 s at 100 ms per tick. Text
					// that matches no step, such as text set by other code, is left as it is,
					// which halts the cycle.
					if (text.equalsIgnoreCase("\uf353"))
	          textView.setText("\uf354");
	        else if (text.equalsIgnoreCase("\uf354"))
	          textView.setText("\uf355");
	        else if (text.equalsIgnoreCase("\uf355"))
	          textView.setText("\uf356");
	        else if (text.equalsIgnoreCase("\uf356"))
	          textView.setText("\uf357");
	        else if (text.equalsIgnoreCase("\uf357"))
	          textView.setText("\uf358");
	        else if (text.equalsIgnoreCase("\uf358"))
	          textView.setText("\uf359");
	        else if (text.equalsIgnoreCase("\uf359"))
	          textView.setText("\uf360");
	        else if (text.equalsIgnoreCase("\uf360"))
	          textView.setText("\uf361");
	        else if (text.equalsIgnoreCase("\uf361"))
	          textView.setText("\uf362");
	        else if (text.equalsIgnoreCase("\uf362"))
	          textView.setText("");
	        else if (text.equalsIgnoreCase(""))
	          textView.setText("\uf353");
				}
				catch(Exception _e)
				{
				}
      }
  }

  /**
   * Runs on the Timer's background thread and only posts an empty message, so the text change
   * happens on the handler's thread. It holds the handler and timer weakly and keeps neither
   * alive; once the handler has been collected, the task cancels its timer and clears running.
   */
  public static class SpinnerTask extends TimerTask {
      private WeakReference<SpinnerHandler> handlerRef;
      private WeakReference<RepeatingTimer> timerRef;

      private SpinnerTask(SpinnerHandler handler, RepeatingTimer timer)
			{
          this.handlerRef = new WeakReference<SpinnerHandler>(handler);
          this.timerRef = new WeakReference<RepeatingTimer>(timer);
      }

      @Override
      public void run() {
          // Each reference is read once per tick so the null check and the use see the same
          // object.
          SpinnerHandler handler = handlerRef.get();
          RepeatingTimer timer = timerRef.get();
          if (handler != null) {
              handler.obtainMessage().sendToTarget();
          } else if (timer != null) {
              timer.cancel();
              timer.purge();
              timer.running = false;
          }
      }
  }

  /**
   * Timer that records whether a fixed-rate schedule is active, so callers can read running
   * instead of keeping their own flag; only scheduleAtFixedRate sets it, and the other schedule
   * methods leave it unchanged.
   */
  public static class RepeatingTimer extends Timer
	{
		public boolean running = false;
		@Override
		public void cancel()
		{
			super.cancel();
			this.running = false;
		}

		@Override
		public void scheduleAtFixedRate(TimerTask task, long delay, long period)
		{
			// running is set only after the base call returns, so if scheduling throws, for
			// example on a cancelled timer, running keeps its previous value.
			super.scheduleAtFixedRate(task, delay, period);
			this.running = true;
		}
	}

  public static SpannableStringBuilder buildIconSpan(String newText, int iconCode, int textSize)
	{
		// Appends one icon glyph after newText and styles only that glyph with the icon font, a
		// colour and a size; iconCode 0 or below returns newText unstyled. Codes 2, 4, 7 and 9
		// choose their own glyph or colour, and any other positive code uses the default glyph in
		// the default blue. For example, "Hi" with code 4 gives three characters with spans over
		// index 2 to 3.
		SpannableStringBuilder ssb = new SpannableStringBuilder(newText);

		if (iconCode > 0)
		{
			int highlightColor = android.graphics.Color.argb(255, 44, 164, 229);
			String iconText = "\uF369";
			switch (iconCode)
			{
				case 2: highlightColor = android.graphics.Color.argb(255, 229, 147, 63); break;
				case 4: iconText = "\uF386"; highlightColor = android.graphics.Color.argb(255, 198, 34, 50); break;
				case 7: iconText = "\uF369"; highlightColor = android.graphics.Color.argb(255, 220, 36, 60); break;
				case 9: iconText = "\uF372"; highlightColor = android.graphics.Color.argb(255, 0, 0, 0); break;
			}
			// Highlight icon
		  ssb.append(iconText);
      // SPAN_EXCLUSIVE_INCLUSIVE lets text appended later at the end take on the icon styling,
      // while text inserted before the icon does not.
      ssb.setSpan(new CustomTypefaceSpan("", BridaNor.getIconFont()), newText.length(), newText.length() + iconText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			ssb.setSpan(new ForegroundColorSpan(highlightColor), newText.length(), newText.length() + iconText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			// The true flag makes textSize a dip value, scaled by screen density, instead of raw
			// pixels.
			ssb.setSpan(new AbsoluteSizeSpan(textSize, true), newText.length(), newText.length() + iconText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		}
    return ssb;
	}

  public static int getStatusBarHeight() {
      int result = 0;
      // Looks up the platform's own status_bar_height dimension by name; if the platform does not
      // define it, the identifier is 0 and the method returns 0.
      int resourceId = BridaNor.getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
      if (resourceId > 0) {
          result = BridaNor.getContext().getResources().getDimensionPixelSize(resourceId);
      }
      return result;
  }

  public static File getPublicPicturesDir()
	{
		// Same base directory that createMediaFile uses, without the app's subfolder.
		return (Build.VERSION.SDK_INT >= 10 ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) : Environment.getExternalStorageDirectory());
	}

  public static void updateBadgeCount(Context context, int toCount)
  {
		// The count is stored first so getBadgeCount can read it back even when no launcher
		// activity is found; commit writes it synchronously on the calling thread.
		SharedPreferences.Editor edit = BridaNor.getPreferences(context).edit();
		edit.remove("badge.count");
		edit.putInt("badge.count", toCount);
		edit.commit();

		String launcherClassName = getLauncherActivityName(context);
		if (launcherClassName == null) {
			return;
		}
		// The broadcast carries the count, package and launcher class for launchers that listen
		// for this action; apps without a launcher entry return before it is sent.
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", toCount);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", launcherClassName);
		context.sendBroadcast(intent);
  }

  public static int getBadgeCount()
  {
		// Reads the value stored by updateBadgeCount; 0 when nothing has been stored yet.
		SharedPreferences pref = BridaNor.getPreferences(BridaNor.getInstance().getApplicationContext());
		return pref.getInt("badge.count", 0);
  }

  public static String getLauncherActivityName(Context context) {
      PackageManager packageManager = context.getPackageManager();

      Intent intent = new Intent(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_LAUNCHER);

      // Lists every activity that answers the launcher intent and returns the first in this app's
      // package, compared ignoring case; null means the app has no launcher entry.
      List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
			for (ResolveInfo info : resolveInfos) {
          if (info.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName()))
              return info.activityInfo.name;
      }
      return null;
  }

  /**
   * Slides toPanel in from the left while fromPanel moves out to the right over 350 ms, both
   * locked to fromPanel's current width. Both panels are disabled during the slide and re-enabled
   * in onAnimationEnd, which leaves fromPanel invisible. Their layout params must be
   * MarginLayoutParams or the casts throw, and fromPanel must already be laid out, since getWidth
   * is 0 before layout.
   */
  public static void slidePanels(final View fromPanel, final View toPanel)
	{
		fromPanel.setEnabled(false);
    toPanel.setEnabled(false);
		int width = fromPanel.getWidth();
		toPanel.getLayoutParams().width = width;
		fromPanel.getLayoutParams().width = width;
    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)toPanel.getLayoutParams();
		// toPanel starts one full width to the left of its resting place before the animation
		// begins.
		layoutParams.leftMargin = -width;
		toPanel.setLayoutParams(layoutParams);
		toPanel.requestLayout();
		Animation slideIn = new Animation()
		{
			@Override
		  protected void applyTransformation(float interpolatedTime, Transformation t)
			{
				super.applyTransformation(interpolatedTime, t);
				// Both margins move in step and in the same direction: at interpolatedTime 0.5
				// with width 400, fromPanel sits at +200 and toPanel at -200, so toPanel's right
				// edge at 200 meets fromPanel's left edge.
				int fromLeft = Math.round(width * interpolatedTime);
				int toLeft = -Math.round(width * (1 - interpolatedTime));
				ViewGroup.MarginLayoutParams layoutFrom = (ViewGroup.MarginLayoutParams)fromPanel.getLayoutParams();
				ViewGroup.MarginLayoutParams layoutTo = (ViewGroup.MarginLayoutParams)toPanel.getLayoutParams();
		    layoutFrom.leftMargin = fromLeft;
				layoutTo.leftMargin = toLeft;
				toPanel.setLayoutParams(layoutTo);
				toPanel.requestLayout();
				// On the final frame fromPanel is hidden instead of moved, and its layout params
				// are reapplied only while it is VISIBLE, so a hidden panel is not laid out again.
				if (interpolatedTime == 1)
				{
					fromPanel.setVisibility(View.INVISIBLE);
				}
				else
				{
					if (fromPanel.getVisibility() == View.VISIBLE)
					{
						fromPanel.setLayoutParams(layoutFrom);
						fromPanel.requestLayout();
					}
				}
			}
		};
		slideIn.setDuration(350);
		slideIn.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation a) {
					toPanel.setVisibility(View.VISIBLE);
				}
				public void onAnimationRepeat(Animation a) {
				}
				public void onAnimationEnd(Animation a) {
					fromPanel.setVisibility(View.INVISIBLE);
					fromPanel.setEnabled(true);
					toPanel.setEnabled(true);
				}

			});
		// The animation is attached to fromPanel, so it runs while fromPanel is drawn;
		// applyTransformation moves both panels through their margins.
		fromPanel.startAnimation(slideIn);
	}

  /**
   * Mirror of slidePanels in the other direction: revealView enters from the right while hideView
   * leaves to the left, both over 350 ms at hideView's width. At the end hideView becomes GONE
   * with its left margin reset to 0, so it can later be shown again in place.
   */
  public static void slideReveal(final View hideView, final View revealView)
	{
		hideView.setEnabled(false);
		int width = hideView.getWidth();
		hideView.getLayoutParams().width = width;
		revealView.getLayoutParams().width = width;
    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)revealView.getLayoutParams();
		// revealView starts one full width to the right of its resting place.
		layoutParams.leftMargin = width;
		revealView.setLayoutParams(layoutParams);
		revealView.requestLayout();
		Animation navSlidein = new Animation()
		{
			@Override
		  protected void applyTransformation(float interpolatedTime, Transformation t)
			{
				// At interpolatedTime 0.25 with width 400, hideView is at -100 and revealView at
				// 300; at time 1 they reach -400 and 0.
				int hideLeft = -Math.round(width * interpolatedTime);
				int revealLeft = Math.round(width * (1 - interpolatedTime));
				ViewGroup.MarginLayoutParams layoutReveal = (ViewGroup.MarginLayoutParams)revealView.getLayoutParams();
				ViewGroup.MarginLayoutParams layoutHide = (ViewGroup.MarginLayoutParams)hideView.getLayoutParams();
		    layoutReveal.leftMargin = revealLeft;
				layoutHide.leftMargin = hideLeft;
				revealView.setLayoutParams(layoutReveal);
				revealView.requestLayout();
				if (hideView.getVisibility() == View.VISIBLE)
				{
					hideView.setLayoutParams(layoutHide);
					hideView.requestLayout();
				}
			}
		};
		navSlidein.setDuration(350);
		revealView.startAnimation(navSlidein);
		// Setting the listener after startAnimation still catches onAnimationStart, because the
		// animation begins on the next draw pass after this method returns.
		navSlidein.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation a) {
					revealView.setVisibility(View.VISIBLE);
					revealView.setEnabled(false);
				}
				public void onAnimationRepeat(Animation a) {
				}
				public void onAnimationEnd(Animation a) {
					hideView.setVisibility(View.GONE);
					hideView.setEnabled(true);
          revealView.setEnabled(true);
					ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)hideView.getLayoutParams();
			    layoutParams.leftMargin = 0;
			    hideView.setLayoutParams(layoutParams);
			    hideView.requestLayout();
				}
			});
	}

  /**
   * These three wrappers pass an empty extraPath, so the invite link ends right after the
   * username.
   */
  public static Intent createInviteMessage(String phoneNumber)
	{
		return buildInviteMessage(phoneNumber, "");
	}

  public static Intent createInviteSms(String phoneNumber)
	{
		return buildInviteSms(phoneNumber, "");
	}

  public static Intent createInviteEmail(String emailAddress)
	{
		return buildInviteEmail(emailAddress, "");
	}

  /**
   * The mailto: data limits the chooser to email apps; recipient, subject and text go in as
   * extras. A non-empty extraPath is added after a slash, so abc gives a link ending in
   * /u/<username>/abc; null or empty adds nothing.
   */
  public static Intent buildInviteEmail(String emailAddress, String extraPath)
	{
		String myUsername = AccountManager.getUsername();
		if (extraPath != null && extraPath.length() > 0)
			extraPath = "/"+extraPath;
		else
			extraPath = "";

		String emailText = "Get Parley so we can talk in private. My username is " + AccountManager.getUsername() + ". https://links.example/u/"+myUsername+extraPath;
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setData(Uri.parse("mailto:"));
		emailIntent.putExtra(Intent.EXTRA_EMAIL  , new String[]{emailAddress});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Parley Invitation");
		emailIntent.putExtra(Intent.EXTRA_TEXT   , emailText);
		return emailIntent;
	}

  /**
   * SMS form: the smsto: URI carries the number and sms_body pre-fills the text for messaging apps
   * that read that extra.
   */
  public static Intent buildInviteSms(String phoneNumber, String extraPath)
	{
		String myUsername = AccountManager.getUsername();
		if (extraPath != null && extraPath.length() > 0)
			extraPath = "/"+extraPath;
		else
			extraPath = "";

		String smsText = "Get Parley so we can talk in private. My username is " + AccountManager.getUsername() + ". https://links.example/u/"+myUsername+extraPath;
    Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
    smsIntent.setData(Uri.parse("smsto:"+phoneNumber));
    smsIntent.putExtra("sms_body", smsText);
		return smsIntent;
	}

  /**
   * Third form using ACTION_VIEW with the MMS-SMS directory type and an address extra instead of a
   * data URI; FLAG_ACTIVITY_NEW_TASK lets it be started from a context that is not an Activity.
   */
  public static Intent buildInviteMessage(String phoneNumber, String extraPath)
	{
		String myUsername = AccountManager.getUsername();
		if (extraPath != null && extraPath.length() > 0)
			extraPath = "/"+extraPath;
		else
			extraPath = "";

		String smsText = "Get Parley so we can talk in private. My username is " + AccountManager.getUsername() + ". https://links.example/u/"+myUsername+extraPath;
    Intent smsIntent = new Intent(Intent.ACTION_VIEW);
    smsIntent.putExtra("sms_body", smsText);
    smsIntent.setType("vnd.android-dir/mms-sms");
    smsIntent.putExtra("address", phoneNumber);
    smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return smsIntent;
	}

  public static void attachView(ViewGroup group, View view)
	{
		// The view is removed from any current parent first, since addView throws for a view that
		// already has one; errors in either step are swallowed, so a failed attach leaves the view
		// detached.
		if (view.getParent() != null)
		{
			try
			{
				((ViewGroup)view.getParent()).removeView(view);
			}
			catch (Exception e)
			{
			}
		}
		try
		{
			group.addView(view);
		}
		catch (Exception _e)
		{
		}
	}

  public static void attachViewAt(ViewGroup group, View view, int index)
	{
		// If the view was already in group ahead of index, removing it first shifts later children
		// down by one before the insert; an index beyond the child count makes addView throw,
		// which is swallowed and leaves the view detached.
		if (view.getParent() != null)
		{
			try
			{
				((ViewGroup)view.getParent()).removeView(view);
			}
			catch (Exception e)
			{
			}
		}
		try
		{
			group.addView(view, index);
		}
		catch (Exception _e)
		{
		}
	}

  public static String[] getStringArrayRes(Context context, int id)
	{
		// A null context gives an empty array instead of throwing; an unknown id still throws
		// Resources.NotFoundException.
		if (context == null)
			return (new String[0]);

		return context.getResources().getStringArray(id);
	}

  public static ColorStateList getColorStateList(Context context, int id)
	{
		// A null theme means theme attributes referenced inside the colour list are not resolved.
		return ResourcesCompat.getColorStateList(context.getResources(), id, null);
	}

  /**
   * Registers a receiver that only this app's broadcasts reach: flagged not exported from API 33,
   * and below it guarded by the app's signature permission that the manifest declares.
   */
  public static void registerNotExportedReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= 33)
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			context.registerReceiver(receiver, filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
	}

  public static String getStringRes(Context context, int id)
	{
		// A null context gives an empty string, so callers running during teardown get blank text
		// instead of a crash.
		if (context == null)
			return "";

		return context.getResources().getString(id);
	}

  public static String getFormattedString(Context context, int id, int num, int num2)
	{
		if (context == null)
			return "";

		// Formats the resource with two integer arguments; a resource "%1$d of %2$d" with 3 and 5
		// gives "3 of 5".
		return context.getResources().getString(id, num, num2);
	}

  public static int getColorRes(Context context, int id)
	{
		// A null context returns -1, which as an ARGB int is 0xFFFFFFFF, opaque white, so callers
		// cannot tell it apart from that colour.
		if (context == null)
			return -1;

		return context.getResources().getColor(id);
	}

  public static boolean isNumeric(String str)
	{
		// Decimal check with an optional leading minus: "-42" passes, while "4.2", "" and "-"
		// fail. Length is not limited, so a passing string can still overflow Integer.parseInt.
		return isIntegerInRadix(str, 10);
	}

	public static boolean isIntegerInRadix(String letters, int radix)
  {
      if (letters.isEmpty())
      {
          // The string is empty ("").
          return false;
      }
      for (int idx = 0; idx < letters.length(); ++idx)
      {
          // A minus is allowed only at index 0; anywhere else it fails the digit test.
          // Character.digit also accepts non-ASCII decimal digits, such as fullwidth ones, in
          // radix 10.
          if (idx == 0 && letters.charAt(idx) == '-')
          {
              if (letters.length() == 1)
              {
                  // The string is "-".
                  return false;
              }
          } else {
              if (Character.digit(letters.charAt(idx), radix) < 0)
              {
                  return false;
              }
          }
      }
      // All characters pass the test.
      return true;
  }

  public static boolean isPhoneNumber(String str)
	{
		// The platform's phone pattern must match the whole string; a null string throws.
		return Patterns.PHONE.matcher(str).matches();
	}

  public static boolean isEmailAddress(String str)
	{
		return android.util.Patterns.EMAIL_ADDRESS.matcher(str).matches();
	}

	public static boolean startsWithAny(String checkFor, String[] hitList)
	{
		// Returns on the first prefix match in array order; an empty string in hitList matches
		// every name.
		for (int idx = 0; idx < hitList.length; idx++)
		{
			if (checkFor.startsWith(hitList[idx]))
			{
				return true;
			}
		}
		return false;
	}

  public static byte[] readAllBytes(Object obj)
	{
		// Reads a whole source into memory: a Uri through the content resolver, a File or String
		// path through a file stream, or a RandomAccessFile in a single readFully. Any failure
		// returns null, and so does an unsupported type, since its null stream throws on close.
		// The RandomAccessFile is not closed here.
		byte[] bytes = null;
		try
		{
			InputStream inputStream;
			if (obj instanceof Uri)
			{
				inputStream = BridaNor.getInstance().getContentResolver().openInputStream((Uri)obj);
			}
			else if (obj instanceof File)
			{
				inputStream = new FileInputStream((File)obj);
			}
			else if (obj instanceof String)
			{
				inputStream = new FileInputStream(new File((String)obj));
			}
			else if (obj instanceof RandomAccessFile)
			{
				RandomAccessFile raFile = (RandomAccessFile)obj;
				// The length is cast to int, so a file over Integer.MAX_VALUE bytes wraps to a bad
				// size and the resulting exception returns null; readFully starts at the current
				// file pointer, which must be 0 for the full length to be read.
				bytes = new byte[(int)raFile.length()];
				raFile.readFully(bytes);
				return bytes;
			}
			else
			{
				inputStream = null;
			}
			try
			{
				bytes = ApiClient.readBytes(inputStream);
			}
			finally
			{
				inputStream.close();
			}
		}
		catch (Exception _e)
		{
		}
		return bytes;
	}

	public static com.davemorrissey.labs.subscaleview.ImageSource toImageSource(Drawable drawable)
	{
		// Renders the drawable to a bitmap and wraps it as an image source for the subsampling
		// image view library.
		return com.davemorrissey.labs.subscaleview.ImageSource.bitmap(drawableToBitmap(drawable));
	}

	private static Bitmap drawableToBitmap(Drawable drawable)
	{
		// BitmapDrawables return their own bitmap, not a copy. Other drawables are drawn at
		// intrinsic size into a new RGB_565 bitmap, which has no alpha channel, so transparent
		// areas come out black; drawables without an intrinsic size, which report -1, get a 1x1
		// bitmap.
		if (drawable instanceof BitmapDrawable)
		{
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int w = drawable.getIntrinsicWidth();
		if (w <= 0)
			w = 1;

		int h = drawable.getIntrinsicHeight();
		h = h > 0 ? h : 1;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

  public static Bitmap loadBitmap(Object obj)
	{
		// Bitmaps pass through as they are; anything else is loaded by Glide at its default size
		// and caching, blocking until done, with null on failure. Unlike loadBitmapSync there is
		// no 1000-pixel cap.
		if (obj instanceof Bitmap)
		{
			return (Bitmap)obj;
		}
		try
		{
			return (Glide.with(BridaNor.getContext()).asBitmap().load(obj).submit().get());
		}
		catch (Exception _e)
		{
		}
		return null;
	}

  // Draws the text on a transparent bitmap just large enough to hold it.
  public static Bitmap textToBitmap(String text, float textSize, int textColor, Typeface typeface)
	{
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(textSize);
		paint.setColor(textColor);
		paint.setTextAlign(Paint.Align.LEFT);
		if (typeface != null)
			paint.setTypeface(typeface);
		// ascent is negative above the baseline, so its negation is the height from the top to the
		// baseline. With ascent -37.1 and descent 9.8 the bitmap is (int)(46.9 + 0.5) = 47 pixels
		// tall and the text is drawn at y 37.1. Empty text measures 0 wide, and createBitmap
		// throws for a zero width.
		float baseline = -paint.ascent();
		int width = (int)(paint.measureText(text) + 0.5f);
		int height = (int)(baseline + paint.descent() + 0.5f);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawText(text, 0, baseline, paint);
		return bitmap;
	}

	public static String toHex(byte[] bytes) {
		char[] hexArray = "0123456789ABCDEF".toCharArray();
	  // Each byte becomes two uppercase hex digits, high nibble first: byte -1 is masked to 255
	  // and gives "FF", byte 10 gives "0A". Null input throws.
	  char[] hexChars = new char[bytes.length * 2];
	  for ( int j = 0; j < bytes.length; j++ ) {
	    int v = bytes[j] & 0xFF;
	    hexChars[j * 2] = hexArray[v >>> 4];
	    hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	  }
	  return new String(hexChars);
	}

	/**
	 * Filled by readMoovInfo: moovBytes is the whole atom including its 8-byte header,
	 * moovPosition its offset from the start of the file, and faststart whether it came before any
	 * mdat. moovBytes stays null when no moov was found, and toString needs it set.
	 */
	public static class MoovInfo {
		public byte[] moovBytes;
		public boolean faststart;
		public long moovPosition = 0;

		public String toString() {
			return("MoovDetails:(start:"+faststart+";position="+moovPosition+";bytes="+moovBytes.length+"="+toHex(moovBytes)+")");
		}
	}

  // Returns the bytes of the "moov" atom of an mp4 file; faststart tells whether it comes before "mdat".
	public static MoovInfo readMoovInfo(File file)
	{
		MoovInfo details = new MoovInfo();
		details.faststart = false;
		details.moovBytes = null;
		try
		{
			FileInputStream inputStream = new FileInputStream(file);
			byte[] atomSizeBytes = new byte[4];
			byte[] atomTypeBytes = new byte[4];
			boolean foundMdat = false;
			// On a freshly opened FileInputStream this is the bytes left in the file, used as the
			// file length for the end check below.
			int available = inputStream.available();
			int attempts = 0;
	    long currentPosition = 0;
	    while (true)
			{
				inputStream.read(atomSizeBytes);
				// Each top-level atom begins with a 4-byte big-endian size that counts its 8-byte
				// header, then a 4-byte type; ByteBuffer reads big-endian by default, matching the
				// format.
				int atomSize = (int)(ByteBuffer.wrap(atomSizeBytes).getInt());
				// The raw size bytes are kept so the moov header can be rebuilt byte for byte at
				// the start of moovBytes.
				byte[] atomSizeBytesO = Arrays.copyOf(atomSizeBytes, 4);

				currentPosition += 4;

				inputStream.read(atomTypeBytes);
				currentPosition += 4;
				boolean isExtended = false;

				String atomType = new String(atomTypeBytes);

				if (atomType.equalsIgnoreCase("mdat"))
				{
					foundMdat = true;
					// A size of 1 means a 64-bit size follows, making the header 16 bytes; only
					// mdat atoms get this handling here, and the cast to int truncates a size that
					// does not fit.
					if (atomSize == 1)
					{
						isExtended = true;
						byte[] sizeBytes = new byte[8];
						inputStream.read(sizeBytes);
						atomSize = (int)(ByteBuffer.wrap(sizeBytes).getLong());
						currentPosition += 8;
					}
				}
				else if (atomType.equalsIgnoreCase("moov"))
				{
					// After the 8-byte header has been read, currentPosition points past it, so
					// subtracting 8 gives the offset of the size field.
					int moovPosition = (int)(currentPosition - 8);
					// faststart is true when moov appears before any mdat, the layout that lets
					// playback begin before the whole file has arrived.
					details.faststart = foundMdat == false;
					byte[] moovBytes = new byte[atomSize];
					System.arraycopy(atomSizeBytesO, 0, moovBytes, 0, 4);
					System.arraycopy(atomTypeBytes, 0, moovBytes, 4, 4);

					// Fills the body after the rebuilt header: a moov of size 2000 allocates 2000
					// bytes and reads 1992 into them from offset 8.
					inputStream.read(moovBytes, 8, atomSize - 8);
					details.moovBytes = moovBytes;
					details.moovPosition = moovPosition;
					break;
				}

				// Skips the atom body, its size minus the header: an ftyp of size 32 skips 24
				// bytes and lands on the next atom's size field.
				int skipSize = atomSize - (isExtended ? 16 : 8);
				inputStream.skip(skipSize);
				currentPosition += skipSize;
				attempts++;
				// Stops at the recorded length or after ten atoms without a moov, returning
				// details with moovBytes still null and faststart false.
				if (currentPosition >= available || attempts >= 10)
				{
					inputStream.close();
					return details;
				}
			}
			inputStream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return details;
	}

	public static String getPushToken()
	{
		// Prefers the token cached in BridaNor.pushToken when non-empty; otherwise it asks
		// FirebaseInstanceId, which may return null while no token has been issued yet.
		final String fcmToken = (BridaNor.pushToken != null && BridaNor.pushToken.length() > 0 ? BridaNor.pushToken : FirebaseInstanceId.getInstance().getToken());
		return fcmToken;
	}

	// Shifts the baseline by the text height divided by the given scale.
	public static class BaselineShiftSpan extends MetricAffectingSpan
  {
    double scale = 0;
    public BaselineShiftSpan(double scale)
    {
      this.scale = scale;
    }
    private int computeShift(TextPaint textPaint)
    {
      // For typical fonts ascent is negative and larger than descent, so the sum is negative and
      // the shift moves text up: ascent -30, descent 8 and scale 2 give (int)(-22 / 2) = -11. A
      // scale of 0 yields an infinite quotient, which the int cast clamps to Integer.MIN_VALUE or
      // MAX_VALUE.
      return (int) ((textPaint.ascent() + textPaint.descent()) / scale);
    }
    @Override
    public void updateDrawState(TextPaint textPaint)
    {
      // Applied in both measure and draw so line metrics agree with what is drawn; += lets it add
      // to shifts set by other spans.
      textPaint.baselineShift += computeShift(textPaint);
    }

    @Override
    public void updateMeasureState(TextPaint textPaint)
    {
      textPaint.baselineShift += computeShift(textPaint);
    }
  }

  public static LayerDrawable createAvatarDrawable(String faceColor, String lineColor)
	{
		// No background colour is passed, so the background layer keeps the colour given in the
		// drawable resource.
		return createAvatarDrawableWithBackground(faceColor, lineColor, null);
	}

	public static LayerDrawable createAvatarDrawableWithBackground(String faceColor, String lineColor, String backColor)
	{
		LayerDrawable svgImage = null;
		VectorDrawable newKidImage = null;
		VectorDrawable newKidLine = null;
		// mutate() gives this layer list and its layers their own state, so tinting them does not
		// change other drawables loaded from the same resource.
		svgImage = (LayerDrawable)ResourcesCompat.getDrawable(BridaNor.getContext().getResources(), R.drawable.avatar_overlayed, null).mutate();
		newKidImage = (VectorDrawable)svgImage.findDrawableByLayerId(R.id.avatarOverlayFace);
		newKidLine = (VectorDrawable)svgImage.findDrawableByLayerId(R.id.avatarOverlayOutline);

		// Null or empty colours fall back to these defaults; a colour that Color.parseColor
		// rejects leaves its layer untinted instead of throwing.
		String useFaceColor = (faceColor != null && !faceColor.isEmpty() ? faceColor : "ffffff");
		String useLineColor = (lineColor != null && !lineColor.isEmpty() ? lineColor : "99cbff");
		// '#' is stripped and added back, so "#ff0000" and "ff0000" both parse; parseColor wants 6
		// or 8 hex digits here, so "f00" fails and is ignored.
		useFaceColor = useFaceColor.replace("#", "");
		useLineColor = useLineColor.replace("#", "");

		try
		{
			newKidImage.setTint(Color.parseColor("#"+useFaceColor));
		}
		catch (Exception _e) {}
		try
		{
			newKidLine.setTint(Color.parseColor("#"+useLineColor));
		}
		catch (Exception _e) {}

		if (backColor != null && !backColor.isEmpty())
		{
			GradientDrawable bgDrawable = (GradientDrawable)svgImage.findDrawableByLayerId(R.id.avatarOverlayBackground);
			// White is set first, so an unparseable backColor leaves a white background instead of
			// the resource's colour.
			bgDrawable.setColor(Color.WHITE);
			try
			{
				bgDrawable.setColor(Color.parseColor("#"+backColor));
			}
			catch (Exception _e) {}
		}

		return svgImage;
	}

	public static SpannableString createColoredText(Context context, String text)
	{
		SpannableString modifiedText = new SpannableString(text);
		// Colours the whole text white in dark mode and black otherwise, overriding the text
		// view's own colour for this string.
		int textColor =  ( isDarkMode(context) ? android.graphics.Color.WHITE : android.graphics.Color.BLACK );
		modifiedText.setSpan (new ForegroundColorSpan(textColor), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return modifiedText;
	}

	public static int[] getImageDimensions(Object imgObj)
	{
		// Returns {width, height} read from headers only, without decoding pixels; a String is
		// taken as a file path, and any other type, including null, gives {0, 0}. Undecodable data
		// leaves BitmapFactory's -1 in both slots.
		if (imgObj instanceof byte[])
		{
			return (getDimensionsFromBytes((byte[])imgObj));
		}
		else if (imgObj instanceof Uri)
		{
			return (getDimensionsFromUri((Uri)imgObj));
		}
		else if (imgObj instanceof File)
		{
			return (getDimensionsFromFile((File)imgObj));
		}
		else if (imgObj instanceof String)
		{
			return (getDimensionsFromFile(new File((String)imgObj)));
		}
		int[] dimensions = new int[2];
		dimensions[0] = 0;
		dimensions[1] = 0;
		return dimensions;
	}

	private static int[] getDimensionsFromBytes(byte[] bytes)
	{
    int[] dimensions = new int[2];
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    // Unlike the file and Uri forms this has no try, so a null array throws to the caller.
    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
    dimensions[0] = bounds.outWidth;
    dimensions[1] = bounds.outHeight;

    return dimensions;
	}

	private static int[] getDimensionsFromFile(File file)
	{
		int[] dimensions = new int[2];
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			dimensions[0] = options.outWidth;
			dimensions[1] = options.outHeight;
		}
		catch (Exception e)
		{
			dimensions[0] = 0;
			dimensions[1] = 0;
		}
		return(dimensions);
	}

	private static int[] getDimensionsFromUri(Uri uri)
	{
		int[] dimensions = new int[2];
		try
		{
			// The stream is closed in finally even when decoding fails; openInputStream throwing,
			// for example for a missing document, is caught and gives {0, 0}.
			InputStream is = BridaNor.getContext().getContentResolver().openInputStream(uri);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			try
			{
				BitmapFactory.decodeStream(is, null, options);
			}
			finally
			{
				if (is != null)
					is.close();
			}
			dimensions[0] = options.outWidth;
			dimensions[1] = options.outHeight;
		}
		catch (Exception e)
		{
			dimensions[0] = 0;
			dimensions[1] = 0;
		}
		return(dimensions);
	}

	// Returns left, top, width and height of the image as drawn, centered, inside the view.
	public static int[] getDisplayedImageBounds(ImageView imageView)
	{
		int[] bounds = new int[4];
		if (imageView != null && imageView.getDrawable() != null)
		{
			float[] matrixValues = new float[9];
			// Reads the MSCALE_X and MSCALE_Y entries of the image matrix; translation is ignored
			// and the image is assumed centred. A 1000x500 drawable scaled by 0.4 in a 600x600
			// view gives 400x200 at left 100, top 200. A null view or one without a drawable
			// returns all zeros.
			imageView.getImageMatrix().getValues(matrixValues);
			float scaleX = matrixValues[0];
			float scaleY = matrixValues[4];
			Drawable drawable = imageView.getDrawable();
			int intrinsicWidth = drawable.getIntrinsicWidth();
			int intrinsicHeight = drawable.getIntrinsicHeight();
			int shownWidth = Math.round(intrinsicWidth * scaleX);
			int shownHeight = Math.round(intrinsicHeight * scaleY);
			bounds[2] = shownWidth;
			bounds[3] = shownHeight;
			bounds[0] = (imageView.getWidth() - shownWidth) / 2;
			bounds[1] = (imageView.getHeight() - shownHeight) / 2;
		}
		return bounds;
	}

	// True for an mp4 that has a video track with a positive width and height.
	public static boolean isPlayableMp4(MediaMetadataRetriever retriever)
	{
		if (retriever == null)
		{
			return false;
		}
		int videoWidth;
		try
		{
			// extractMetadata returns null for a missing key, and calling equals on it throws; the
			// catch turns that, and non-numeric sizes, into false. The video flag, the MIME type
			// and a positive height must all pass before the width is read.
			if (!retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO).equals("yes"))
				return false;
			if (!retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE).equals("video/mp4"))
				return false;
			if (Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)) <= 0)
				return false;
			videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
		}
		catch (Exception e)
		{
			return false;
		}
		return videoWidth > 0;
	}

	public static ArrayList<Integer> toIntegerList(JSONArray array)
  {
	  // JSONArray.getInt also accepts numeric strings and truncates doubles; entries it cannot
	  // read are skipped without a placeholder, so indices in the result can shift against the
	  // array.
	  ArrayList<Integer> asList = new ArrayList<Integer>();
	  for (int idx = 0; idx < array.length(); idx++)
	  {
	  	try
			{
    		asList.add((Integer)array.getInt(idx));
			}
			catch (Exception _e)
			{
			}
		}
		return (asList);
  }

	// Returns the index of searchFor, or the index at which it would be inserted.
	public static int binarySearchIndex(ArrayList<Integer> meansList, int searchFor, boolean useRadioIndex) {
	    // With useRadioIndex false the list must be ascending, with true descending. Searching 5
	    // in ascending [1, 3, 7] ends with high 1 and returns 2; in descending [7, 3, 1] it
	    // returns 1, the slot between 7 and 3.
	    int low = 0;
	    int high = meansList.size() - 1;

	    while (low <= high) {
	        int mid = (low + high) / 2;

	        // searchFor is an int, so the Integer is unboxed and compared by value; a null element
	        // throws.
	        boolean match = meansList.get(mid) == searchFor;
	        if (match)
	        	return(mid);

	        if (useRadioIndex ? meansList.get(mid) > searchFor : meansList.get(mid) < searchFor) {
	            low = mid + 1;
	        } else {
	            high = mid - 1;
	        }
	    }

	    return high + 1;
	}

  public static int withAlpha(int color, float ratio) {
      int newColor = 0;
      // Only the alpha channel is scaled: opaque 0xFF336699 with ratio 0.5 gets alpha round(127.5)
      // = 128 and keeps its RGB. ratio is expected between 0 and 1.
      int alpha = Math.round(Color.alpha(color) * ratio);
      int red = Color.red(color);
      int green = Color.green(color);
      int blue = Color.blue(color);
      newColor = Color.argb(alpha, red, green, blue);
      return newColor;
  }

  public static ArrayList<String> listBucketPaths(String bucketID)
	{
		// Keeps GIFs in the result.
		return listBucketPathsFiltered(bucketID, true);
	}

  public static ArrayList<String> listBucketPathsFiltered(String bucketID, boolean allowGifs)
	{
		// Returns DATA column paths for one bucket, oldest first by date taken. When allowGifs is
		// false, rows whose MIME type ends in /gif are skipped, while rows without a MIME type are
		// kept. A null cursor gives an empty list.
		ArrayList<String> listOfAllImages = new ArrayList<String>();
    Uri uri;
    Cursor cursor;
    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    String[] projection = { MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE };
    ContentResolver contentResolver = BridaNor.getContext().getContentResolver();
    cursor = contentResolver.query(uri, projection, MediaStore.Images.Media.BUCKET_ID + "=?", new String[] { bucketID }, MediaStore.Images.Media.DATE_TAKEN+" ASC");

    int cursorCount = 0;
    if (cursor != null)
      cursorCount = cursor.getCount();

    for (int idx = 0; idx < cursorCount; idx++)
		{
      cursor.moveToPosition(idx);
      if (!allowGifs)
      {
        String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
        if (mimeType == null)
          mimeType = "";
        if (mimeType.endsWith("/gif"))
        {
          continue;
        }
      }
      listOfAllImages.add(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
    }
    if (cursor != null)
      cursor.close();
    return listOfAllImages;
	}

  public static ArrayList<ImageAlbum> listAllImageBuckets()
	{
		// Album list that includes GIFs, with the query path chosen by API level in
		// queryBucketsScoped.
		return queryBucketsScoped(true);
	}

	public interface ProgressCallback
	{
		void onStart();

		void onReset();

		void onProgress(double progress);

		void onFinish();

		void onZoom(float zoom);
	}

  public static ArrayList<ImageAlbum> queryBucketsScoped(boolean allowGifs)
	{
    int permState = -1;
    if (Build.VERSION.SDK_INT >= 29)
    {
      // From API 29 the whole job is handed to queryBuckets.
      return AppStorage.queryBuckets(allowGifs);
    }
    else if (Build.VERSION.SDK_INT >= 30)
		{
      permState = ContextCompat.checkSelfPermission(BridaNor.getContext(), android.Manifest.permission.READ_MEDIA_IMAGES);
		}
    else
		{
      permState = ContextCompat.checkSelfPermission(BridaNor.getContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    ArrayList<ImageAlbum> listOfAllImages = new ArrayList<ImageAlbum>();
    // checkSelfPermission returns PERMISSION_GRANTED, which is 0, so any other value means no read
    // access and an empty list.
    if (permState != 0)
    {
      return(listOfAllImages);
    }
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String[] imgGroupProject = { MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATA };
		String[] imgProject = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.MIME_TYPE };

		ContentResolver contentResolver = BridaNor.getContext().getContentResolver();
		// The selection closes the provider's WHERE parenthesis and adds GROUP BY on the first two
		// projected columns, bucket id and bucket name; it relies on the provider wrapping the
		// selection in parentheses. Groups come newest first by last modification.
		Cursor groupCursor = contentResolver.query(uri, imgGroupProject, "1"+") GROUP BY 1,(2", null, MediaStore.Images.Media.DATE_MODIFIED+" DESC");

		int groupCursorCount = 0;
		if (groupCursor != null)
			groupCursorCount = groupCursor.getCount();

		for (int idx = 0; idx < groupCursorCount; idx++)
		{
			try
			{
				groupCursor.moveToPosition(idx);
				// imgProject[2] is BUCKET_DISPLAY_NAME, which the group projection also contains,
				// so the lookup works on this cursor.
				String albumName = groupCursor.getString(groupCursor.getColumnIndex(imgProject[2]));
				String bucketID = groupCursor.getString(groupCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));

				String selectExpression = MediaStore.Images.Media.BUCKET_ID+"=?";
				String[] whereArgs = { bucketID };
				// GIFs are excluded by an exact MIME match in SQL, so the count covers only the
				// images that would be shown.
				if (!allowGifs)
				{
					selectExpression += " AND "+MediaStore.Images.Media.MIME_TYPE+"!=?";
					whereArgs = new String[] { bucketID, "image/gif" };
				}
				ContentResolver contentResolverB = BridaNor.getContext().getContentResolver();
				Cursor albumCursor = contentResolverB.query(uri, imgProject, selectExpression, whereArgs, MediaStore.Images.Media.DATE_TAKEN + " DESC");
				int albumItemCount = albumCursor.getCount();
				// Buckets left empty by the filter, such as one holding only GIFs, are not added.
				if (albumItemCount == 0)
				{
					albumCursor.close();
					continue;
				}

				ImageAlbum imageAlbum = new ImageAlbum();
				imageAlbum.path = bucketID;
				imageAlbum.count = albumItemCount;
				imageAlbum.name = albumName;

				// Rows are newest first by date taken, so thumbnail1 holds the most recent image;
				// an album with fewer than three images leaves the remaining thumbnails unset.
				for (int idxB = 0; idxB < Math.min(3, imageAlbum.count); idxB++)
				{
					try
					{
						albumCursor.moveToPosition(idxB);
						String filePath = albumCursor.getString(albumCursor.getColumnIndex(imgProject[1]));
						if (idxB == 0)
							imageAlbum.thumbnail1 = filePath;
						else if (idxB == 1)
							imageAlbum.thumbnail2 = filePath;
						else
							imageAlbum.thumbnail3 = filePath;
					}
					catch (Exception _eb)
					{
						// Skip this thumbnail.
					}
				}
				albumCursor.close();
				listOfAllImages.add(imageAlbum);
			}
			catch (Exception _e)
			{
				// Do nothing.
			}
		}
		if (groupCursor != null)
			groupCursor.close();
		return listOfAllImages;
	}

  /**
   * Scans all images once, newest first, building albums in a map keyed by display name, so two
   * buckets with the same name merge into one album carrying the first bucket id seen. Each image
   * adds one to the count, and the first three paths met become thumbnails. Albums come back
   * sorted by name ignoring case; without read permission the list is empty.
   */
  public static ArrayList<ImageAlbum> queryBuckets(boolean allowGifs)
	{
    int permState = -1;
    if (Build.VERSION.SDK_INT >= 33)
		{
      permState = ContextCompat.checkSelfPermission(BridaNor.getContext(), android.Manifest.permission.READ_MEDIA_IMAGES);
		}
    else
		{
      permState = ContextCompat.checkSelfPermission(BridaNor.getContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    ArrayList<ImageAlbum> listOfAllImages = new ArrayList<ImageAlbum>();
    if (permState != 0)
    {
      return(listOfAllImages);
    }
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String[] projection = { MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.MIME_TYPE };

		ContentResolver contentResolver = BridaNor.getContext().getContentResolver();
		// An empty selection applies no filter; GIFs are dropped in the loop instead.
		Cursor cursor = contentResolver.query(uri, projection, "", null, MediaStore.Images.Media.DATE_TAKEN + " DESC");

		int cursorCount = 0;
		if (cursor != null)
			cursorCount = cursor.getCount();

		java.util.Map<String, ImageAlbum> imgMap = new java.util.HashMap<String, ImageAlbum>();
		for (int idx = 0; idx < cursorCount; idx++)
		{
      cursor.moveToPosition(idx);
			try
			{
				String albumName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
				String bucketID = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
				String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));

        // When GIFs are excluded, a row with a null MIME type throws here and the catch skips it;
        // rows with a null or empty album name are skipped below.
        if (!allowGifs && mimeType.equalsIgnoreCase("image/gif"))
        {
          continue;
        }
				if (albumName != null && albumName.length() != 0)
				{
					ImageAlbum imageAlbum = null;
		      if (imgMap.containsKey(albumName))
		      	imageAlbum = imgMap.get(albumName);
		      else
		      {
		        imageAlbum = new ImageAlbum();
		        imgMap.put(albumName, imageAlbum);
						imageAlbum.path = bucketID;
		        imageAlbum.count = 0;
		        imageAlbum.name = albumName;
		      }
		      imageAlbum.count += 1;
		      // An empty string counts as unset, so the slots fill in cursor order until all three
		      // hold a path.
		      if (imageAlbum.thumbnail1 == null || imageAlbum.thumbnail1.equalsIgnoreCase(""))
		        imageAlbum.thumbnail1 = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
		      else if (imageAlbum.thumbnail2 == null || imageAlbum.thumbnail2.equalsIgnoreCase(""))
		        imageAlbum.thumbnail2 = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
		      else if (imageAlbum.thumbnail3 == null || imageAlbum.thumbnail3.equalsIgnoreCase(""))
		        imageAlbum.thumbnail3 = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				}
			}
			catch (Exception _e)
			{
				// Do nothing.
			}
    }
    if (cursor != null)
      cursor.close();
    // HashMap order is arbitrary, so keys are sorted before building the result: "camera",
    // "Downloads" and "Screenshots" come out in that order.
    List<String> keyList = new ArrayList<String>(imgMap.keySet());
    Collections.sort(keyList, String.CASE_INSENSITIVE_ORDER);

    for (int idx = 0; idx < keyList.size(); idx++)
		{
      String key = keyList.get(idx).toString();
      if (key != null)
        listOfAllImages.add(imgMap.get(key));
    }
    return listOfAllImages;
	}

}
