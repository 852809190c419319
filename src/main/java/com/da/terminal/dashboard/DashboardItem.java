/*
 * Holds one dashboard tile (title, status, icon, key, extras, intent and selection values) and
 * packs it into and out of an Android Parcel. Title and status each come from either a resource id
 * or a literal text, and the getters prefer the id when it is nonzero. writeToParcel and
 * readFromParcel must handle the fields in exactly the same order. TileGroup relies on that order
 * when it writes several tiles one after another into one parcel.
 */
package com.da.terminal.dashboard;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class DashboardItem implements Parcelable {
    public int titleRes;
    public CharSequence title;
    public int statusRes;
    public CharSequence status;
    public int iconRes;
    public String key;
    public Bundle extras;
    public Intent intent;
    public Bundle intentExtras;
    /**
     * Not part of the parcel form, so an item made from a parcel keeps null here; TileSelection
     * collects this field when a tile is selected.
     */
    public ContentValues values;

    /**
     * Starts at -1 until set, and it is the first value written to and read from a parcel.
     */
    public long tileId = -1;

    public DashboardItem() {

    }

    /**
     * Unpack a {@link DashboardItem} from the given {@link Parcel}, usually
     * from {@link #writeToParcel(Parcel, int)}.
     */
    DashboardItem(Parcel in) {
        readFromParcel(in);
    }

    public CharSequence getStatus(Resources res) {
        // A nonzero resource id wins over the literal text, so when both are set the resource text
        // is shown.
        if (statusRes != 0) {
            return res.getText(statusRes);
        } else {
            return status;
        }
    }

    /**
     * unpack
     */
    public void readFromParcel(Parcel in) {
        tileId = in.readLong();
        titleRes = in.readInt();
        title = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        statusRes = in.readInt();
        status = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        iconRes = in.readInt();
        key = in.readString();
        extras = in.readBundle();

        // The int before the intent is a presence flag from writeToParcel: 1 means an Intent
        // follows, and 0 means none follows, so intent keeps its current value (null on a new
        // item).
        final boolean hasIntent = in.readInt() != 0;
        if (hasIntent) {
            intent = Intent.CREATOR.createFromParcel(in);
        }

        intentExtras = in.readBundle();

    }

    public CharSequence getTitle(Resources res) {
        if (titleRes != 0) {
            return res.getText(titleRes);
        } else {
            return title;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Pack the given {@link DashboardItem} into the {@link Parcel}.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(tileId);
        dest.writeInt(titleRes);
        TextUtils.writeToParcel(title, dest, flags);
        dest.writeInt(statusRes);
        TextUtils.writeToParcel(status, dest, flags);
        dest.writeInt(iconRes);

        dest.writeString(key);
        dest.writeBundle(extras);

        // The flag tells readFromParcel whether to read an Intent, because a null Intent cannot be
        // written in its place.
        if (intent != null) {
            dest.writeInt(1);
            intent.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }

        dest.writeBundle(intentExtras);
    }

    public static final Creator<DashboardItem> CREATOR = new Creator <DashboardItem>() {
        @Override
        public DashboardItem createFromParcel(Parcel in) {
            return new DashboardItem(in);
        }

        @Override
        public DashboardItem[] newArray(int size) {
            return new DashboardItem[size];
        }
    };

}
