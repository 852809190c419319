/*
 * Named group of DashboardItem tiles that the dashboard draws as one category row, with Parcel
 * support. Its title resolves from a resource id when that id is nonzero, and from literal text
 * otherwise. The parcel form is the title id, the title text, a tile count, and then each tile in
 * DashboardItem's own format. readFromParcel reads these back in the same order.
 */
package com.da.terminal.dashboard;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class TileGroup implements Parcelable {
    public int titleRes;
    public CharSequence title;
    /**
     * Starts empty, and both readFromParcel and addTile append, so reading into a group that
     * already has tiles adds to them instead of replacing them.
     */
    public List <DashboardItem> tiles = new ArrayList<DashboardItem>();

    public TileGroup () {
    }

    public static final Creator <TileGroup> CREATOR = new Creator <TileGroup> () {
        @Override
        public TileGroup createFromParcel (Parcel in) {
            return new TileGroup(in);
        }

        @Override
        public TileGroup[] newArray (int size) {
            return new TileGroup[size];
        }
    };

    TileGroup (Parcel in) {
        readFromParcel(in);
    }

    public int getTileCount() {
        return tiles.size();
    }

    public DashboardItem getTile (int index) {
        return tiles.get(index);
    }

    public CharSequence getTitle (Resources res) {
        if (titleRes != 0) {
            return res.getText(titleRes);
        } else {
            return title;
        }
    }

    public void readFromParcel (Parcel in) {
        titleRes = in.readInt();
        title = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);

        // The count written by writeToParcel says how many DashboardItem records follow; reading
        // exactly that many keeps any later data in the parcel aligned.
        final int tileCount = in.readInt();
        for (int i = 0; i < tileCount; i++) {
            final DashboardItem tile = DashboardItem.CREATOR.createFromParcel(in);
            tiles.add(tile);
        }
    }

    /**
     * Add a {@link DashboardItem} to this category.
     */
    public void addTile (DashboardItem tile) {
        tiles.add(tile);
    }

    @Override
    public int describeContents () {
        return 0;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        dest.writeInt(titleRes);
        TextUtils.writeToParcel(title, dest, flags);

        final int tileCount = tiles.size();
        dest.writeInt(tileCount);

        for (int i = 0; i < tileCount; i++) {
            tiles.get(i).writeToParcel(dest, flags);
        }
    }
}
