package com.app.terminal;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Saves each bookmark row through the content provider: rows with an _ID are updated, rows without
 * one are inserted.
 */
public class SaveBookmarkTask extends AsyncTask<ContentValues, Void, Boolean>{
	private Context context;
	
	public SaveBookmarkTask(Context context) {
		this.context = context;
	}
	
	@Override
	protected Boolean doInBackground(ContentValues... params) {
		for(ContentValues v : params) {
			// Copies the row so that handling the password changes only the copy and leaves the
			// caller's values as they were.
			v = new ContentValues(v);
			
			if(v.containsKey(BaseColumns._ID)) {
				ContentResolver cr = context.getContentResolver();
				Uri uri = Uri.parse("content://com.da.terminal.provider/bookmarks/" + v.getAsString(BaseColumns._ID));
				ConnectionUtils.encryptPasswordOrClear(v, AppSettings.allowUnencrypted);
				
				// Zero rows updated means no row had that ID; the loop stops there and later rows
				// are not saved.
				if(cr.update(uri, v, null, null) == 0) {
					return false;
				}
			}
			else {
				ContentResolver cr = context.getContentResolver();
				Uri uri = Uri.parse("content://com.da.terminal.provider/bookmarks");
				ConnectionUtils.encryptPasswordOrClear(v, AppSettings.allowUnencrypted);
				
				if(cr.insert(uri, v) == null) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		Toast toast = null;
		
		// A failed save says so; a successful one shows the saved message, with a second line when
		// the password could not be encrypted.
		if(!result) {
			toast = Toast.makeText(context, "Bookmark not saved.", Toast.LENGTH_SHORT);
		}
		else if(!AppSettings.encryptionFailed) {
			toast = Toast.makeText(context, context.getString(R.string.bookmark_saved), Toast.LENGTH_SHORT);
		}
		else {
			toast = Toast.makeText(context, context.getString(R.string.bookmark_saved) + "\n" +
					context.getString(R.string.password_encryption_failed), Toast.LENGTH_LONG);
			
			// Centres the two-line message. A text toast may have no view on recent platforms and the
			// message view may be absent, so both are checked for null.
			TextView v = toast.getView() == null ? null : (TextView)toast.getView().findViewById(android.R.id.message);
			
			if(v != null) {
				v.setGravity(Gravity.CENTER);
			}
		}
		
		toast.show();
	}
}
