/*
 * A level-list drawable that shows a bundled resource at level 0 and, when constructed, starts
 * loading an icon from a URI in the background. The loaded drawable, or null if loading failed,
 * goes to the LoadCallback on the main thread unless cancelLoad was called first. This class never
 * adds the loaded drawable as a level itself.
 */
package com.app.terminal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class UriLevelDrawable extends LevelListDrawable {
	private Context context = null;
	LoadTask loadTask = null;
	private final LoadCallback callback;
	
	class LoadTask extends AsyncTask<Uri, Void, Drawable> {
		private Uri uri = null;
		
		public LoadTask() {
			super();
		}
		
		@Override
		protected Drawable doInBackground(Uri ...params) {
			uri = params[0];
			return loadDrawable(uri);
		}
		
		@Override
		protected void onPostExecute(Drawable result) {
			// Checked here as well, so a cancel that arrives while loading still keeps the
			// callback from running.
			if(this.isCancelled()) {
				return;
			}
			
			callback.onLoaded(result);
		}
	}
	
	public interface LoadCallback {
		public void onLoaded(Drawable result);
	}
	
	public UriLevelDrawable(Context context, int drawableRes, Uri iconUri, LoadCallback callback) {
		this.context = context;
		this.callback = callback;
		// Level 0 holds the default drawable and is selected at once, so something is drawn while
		// the load runs.
		addLevel(0, 0, ContextCompat.getDrawable(context, drawableRes));
		setLevel(0);
		
		loadTask = new LoadTask();
		// A null iconUri is still executed. loadDrawable then returns null, and the callback
		// receives null.
		loadTask.execute(iconUri);
	}
	
	private Drawable loadDrawable(Uri iconUri) {
		Drawable d = null;
		InputStream is = null;
		
		if(iconUri != null) {
			String scheme = iconUri.getScheme();
			// 48 dp in pixels, the size that large remote images are scaled down toward.
			final int targetSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics()));
			
			// Resource, content and file URIs are opened through the content resolver. Every other
			// scheme is fetched through URL. Errors on the local path leave the result null.
			if("android.resource".equals(scheme) || "content".equals(scheme) || "file".equals(scheme)) {
				try {
					is = context.getContentResolver().openInputStream(iconUri);
					d = Drawable.createFromStream(is, iconUri.toString());
				}
				catch (Exception e) {}
				finally {
					if(is != null) {
						try {
							is.close();
						}
						catch (IOException e) {}
					}
				}
			}
			else {
				try {
					is = (InputStream)new URL(iconUri.toString()).getContent();
					BitmapFactory.Options options = new BitmapFactory.Options();
					// The first pass reads only the image bounds, which needs no pixel memory. The
					// stream is then closed and opened again because the first decode consumed it.
					options.inJustDecodeBounds = true;
					Bitmap b = BitmapFactory.decodeStream(is, null, options);
					int height = options.outHeight, width = options.outWidth;
					is.close();
					
					is = (InputStream)new URL(iconUri.toString()).getContent();
					BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
					
					// Downsampling happens only when more than 100 KiB are immediately available.
					// For example, a 1024x768 image with a 96 px target gives 1024 / 96 = 10,
					// which the decoder rounds down to 8, producing 128x96.
					if(is.available() > 100 * 1024) {
						sampleOptions.inSampleSize = Math.max(height, width) / targetSize;
					}
					
					b = BitmapFactory.decodeStream(is, null, sampleOptions);
					BitmapDrawable bd = new BitmapDrawable(context.getResources(), b);
					is.close();
					
					return bd;
				}
				catch (Exception e) {
					if (is != null) {
						try {
							is.close();
						}
						catch (IOException e2) {}
					}
					return null;
				}
			}
		}
		
		return d;
	}
	
	/**
	 * After cancelling, the callback is not called. A task that is already cancelled is left
	 * alone.
	 */
	public void cancelLoad() {
		if(loadTask != null && !loadTask.isCancelled()) {
			loadTask.cancel(true);
		}
	}
}
