/*
 * Deletes the rows behind the history content URI on a background thread, then shows a short
 * "History cleared." toast on the main thread.
 */
package com.app.terminal;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

public class ClearHistoryTask extends AsyncTask<Void, Void, Boolean> {
	private Context context;
	
	public ClearHistoryTask(Context context) {
		this.context = context;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		ContentResolver cr = context.getContentResolver();
		Uri uri = Uri.parse("content://com.da.terminal.provider/history");
		// With a null selection, the delete covers every row the provider matches for this URI.
		// The returned count is not used, and the task always reports true.
		cr.delete(uri, null, null);
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		Toast.makeText(context, "History cleared.", Toast.LENGTH_SHORT).show();
	}
}
