/*
 * Loads the scheme table from resources into a static map and answers icon and title lookups by
 * scheme name. R.array.schemes is an array of array resources. Each inner array holds the scheme
 * name, title and two icon resources, in that order. Until loadSchemes has run, and for unknown or
 * null names, the getters fall back to the SSH icons and the title "SSH".
 */
package com.app.terminal;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class SchemeInfo {
	/**
	 * Null until loadSchemes runs, and each call replaces the whole map. Keys are the names at
	 * index 0 of each inner array.
	 */
	static androidx.collection.ArrayMap<String, Bundle> schemes;
	
	public static void loadSchemes(Context context) {
		final TypedArray a = context.getResources().obtainTypedArray(R.array.schemes);
		TypedArray inner = null;
		int count = a.length();
		schemes = new androidx.collection.ArrayMap<String, Bundle>(count);
		
		for(int i = 0; i < count; i++) {
			// An id of -1 means the entry is not a resource reference, which stops loading with an
			// exception. Entries put before that point stay in the map.
			int id = a.getResourceId(i, -1);
			if (id == -1) {
				throw new IllegalStateException("R.array.shemes_array_of_arrays is not valid");
			}
			
			if (inner != null) {
				inner.recycle();
			}
			inner = context.getResources().obtainTypedArray(id);
			Bundle b = new Bundle();
			b.putString("scheme", inner.getString(0));
			b.putString("title", inner.getString(1));
			// If an icon entry is missing, it falls back to the raw icons.
			b.putInt("iconRes24", inner.getResourceId(2, R.drawable.ic_raw_24px));
			b.putInt("iconRes48", inner.getResourceId(3, R.drawable.ic_raw_48px));
			// A repeated scheme name overwrites the earlier entry.
			schemes.put(inner.getString(0), b);
		}
		
		// The last inner array is recycled here; each earlier one was recycled before the next was read.
		if(inner != null) {
			inner.recycle();
		}
		
		a.recycle();
	}
	
	public static int getIconRes24(CharSequence protocol) {
		if((protocol == null) || (schemes == null) || (schemes.get(protocol) == null)) {
			return R.drawable.ic_ssh_24px;
		}
		
		return schemes.get(protocol).getInt("iconRes24", R.drawable.ic_ssh_24px);
	}
	
	public static int getIconRes48(CharSequence protocol) {
		if((protocol == null) || (schemes == null) || (schemes.get(protocol) == null)) {
			return R.drawable.ic_ssh_48px;
		}
		
		return schemes.get(protocol).getInt("iconRes48", R.drawable.ic_ssh_48px);
	}
	
	public static String getTitle(CharSequence protocol) {
		// Unlike the icon getters, this one also falls back for an empty name.
		if(TextUtils.isEmpty(protocol) || (schemes == null) || (schemes.get(protocol) == null)) {
			return "SSH";
		}
		
		return schemes.get(protocol).getString("title");
	}
	
	public static List<String> getSchemes() {
		if(schemes != null) {
			// Returns a fixed-size list copied from the keys, in the map's iteration order.
			return Arrays.asList(schemes.keySet().toArray(new String[schemes.size()]));
		}
		else {
			return new ArrayList<String>();
		}
	}
}
