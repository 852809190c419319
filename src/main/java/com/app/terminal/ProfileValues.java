/*
 * Reads profile fields from one or more ContentValues, where a later set that holds a key
 * overrides an earlier one. When a field is missing it fills in a default: localhost, a port
 * chosen by protocol, a shell command, a palette colour or a protocol icon. toUri turns a profile
 * into a URI that ConnectionUtils.fromUri can read back, after withoutNullValues strips internal
 * and null entries.
 */
package com.app.terminal;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Map;

public class ProfileValues {

    public static String hostOf(ContentValues... items) {
        String val = getStringValue("host", items);
        return TextUtils.isEmpty(val) ? "localhost" : val;
    }

    /**
     * The last item holding the key wins even when its value is null, so passing defaults first
     * and the profile second gives the profile's value; with no match the result is null.
     */
    private static String getStringValue(String field, ContentValues... items) {
        String result = null;
        for (ContentValues c : items) {
            if (c.containsKey(field))
                result = c.getAsString(field);
        }
        return result;
    }

    private static Integer getIntegerValue(String field, ContentValues... items) {
        Integer result = null;
        for (ContentValues c : items) {
            if (c.containsKey(field))
                result = c.getAsInteger(field);
        }
        return result;
    }

    public static int rowCount(ContentValues... items) {
        Integer rows = getIntegerValue("rows", items);
        return rows == null ? 0 : rows;
    }

    public static int columnCount(ContentValues... items) {
        Integer columns = getIntegerValue("columns", items);
        return columns == null ? 0 : columns;
    }

    /**
     * Returns a copy. The loop walks the original's keys while removing from the copy, so the set
     * being iterated is never modified. With force false, null entries stay and only keys starting
     * with _ are dropped.
     */
    public static ContentValues withoutNullValues(ContentValues profile, boolean force) {
        ContentValues updatedProfile = new ContentValues(profile);
        for (String key : profile.keySet()) {
            // Internal keys always go, null values only when requested
            if (key.startsWith("_") || (profile.get(key) == null && force))
                updatedProfile.remove(key);
        }
        return updatedProfile;
    }

    public static String shellOf(ContentValues... items) {
        String value = getStringValue("shell", items);
        return TextUtils.isEmpty(value) ? "sh -p -" : value;
    }

    public static int portOf(ContentValues... items) {
        Integer val = getIntegerValue("port", items);
        // The protocol comparison is case-sensitive, so tcp gives 80 while TCP falls through to
        // 22.
        if (val == null) {
            String protocolId = getStringValue("protocol", items);
            if (TextUtils.isEmpty(protocolId))
                return 22;
            else if (protocolId.equals("tcp") || protocolId.equals("raw"))
                return 80;
            else if (protocolId.equals("ssl"))
                return 443;
            return 22;
        }
        return val;
    }

    public static String pageOr(String titleText, ContentValues... items) {
        String value = getStringValue("page", items);
        return TextUtils.isEmpty(value) ? titleText : value;
    }

    public static String colorFor(ContentValues connection, String defaultValue) {
        if (connection == null)
            return defaultValue;
        if (TextUtils.isEmpty(connection.getAsString("color"))) {
            String uniqueKey = connection.getAsString("host") + connection.getAsString("port") + connection.getAsString("login");
            // The non-negative hash is divided into (length-1) equal buckets.
            // Integer.MIN_VALUE, whose Math.abs stays negative, takes the first bucket, and a
            // palette of length 1 divides by zero.
            return AppSettings.colorPalette[Math.max(0, Math.abs(uniqueKey.hashCode())) / (Integer.MAX_VALUE / (AppSettings.colorPalette.length - 1))];
        } else
            return connection.getAsString("color");
    }

    public static String iconUri(ContentValues... items) {
        String val = getStringValue("icon", items);
        return TextUtils.isEmpty(val) ? "android.resource://" + AppSettings.packageName + "/drawable/ic_" + protocolOf(items) + "_48px" : val;
    }

    /**
     * Matches against SchemeInfo.getSchemes ignoring case but returns proto as stored, so SSL
     * stays SSL; a missing or unrecognised protocol becomes ssh.
     */
    public static String protocolOf(ContentValues... items) {
        String proto = getStringValue("protocol", items);
        if (TextUtils.isEmpty(proto))
            return "ssh";
        boolean known = false;
        for (String scheme : SchemeInfo.getSchemes()) {
            if (scheme.equalsIgnoreCase(proto))
                known = true;
        }
        return known ? proto : "ssh";
    }

    public static String titleFor(ContentValues connection, String defaultValue) {
        if (connection == null)
            return defaultValue;
        // A local terminal profile is titled Terminal whatever its name.
        if (!TextUtils.isEmpty(connection.getAsString("protocol")) && connection.getAsString("protocol").equals("terminal"))
            return "Terminal";
        if (TextUtils.isEmpty(connection.getAsString("name"))) {

            // An unnamed profile is titled by its address, for example example.com:2222, or
            // localhost when no host is set.
            String host = "localhost";
            if (!TextUtils.isEmpty(connection.getAsString("host")))
                host = connection.getAsString("host");
            if (connection.getAsInteger("port") != null)
                host += ":" + connection.getAsString("port");
            return host;

        } else
            return connection.getAsString("name");
    }

    public static Uri toUri(ContentValues profile, boolean keepCredentials) {
        Uri.Builder uriBuilder = new Uri.Builder();
        if (profile == null)
            return uriBuilder.build();
        profile = withoutNullValues(profile, true);
        uriBuilder.scheme(profile.getAsString("protocol"));
        // encodedAuthority takes host:port as one unescaped string; a profile with no port goes
        // through authority, which escapes the host.
        if (profile.getAsString("port") != null)
            uriBuilder.encodedAuthority(profile.getAsString("host") + ":" + profile.getAsString("port"));
        else
            uriBuilder.authority(profile.getAsString("host"));
        for (Map.Entry<String, Object> e : profile.valueSet()) {
            if (!keepCredentials && (e.getKey().equalsIgnoreCase("login") ||
                    e.getKey().equalsIgnoreCase("password") ||
                    e.getKey().equalsIgnoreCase("key_private") ||
                    e.getKey().equalsIgnoreCase("key_public") ||
                    e.getKey().equalsIgnoreCase("identity")))
                continue;
            if (e.getKey().equalsIgnoreCase("protocol") || e.getKey().equalsIgnoreCase("host") || e.getKey().equalsIgnoreCase("port"))
                continue;
            // With keepCredentials true the login goes into the query as login=root rather than
            // into user info, and fromUri reads it back from there; parameters follow the
            // ContentValues iteration order.
            uriBuilder.appendQueryParameter(e.getKey(), profile.getAsString(e.getKey()));
        }
        return uriBuilder.build();
    }
}
