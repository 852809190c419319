/*
 * Helpers for saved connection profiles held as ContentValues. They turn free text and URIs into
 * profiles, and profiles into share intents and dashboard items. They keep default values in the
 * "defaults" shared preferences and encrypt or decrypt the stored password. The password cipher
 * runs only on API 23 and later with AppSettings.encryptionKey set; it uses AES/CBC with an IV
 * derived from the profile's host, port and login, so those three values must match between
 * encryption and decryption. parseHosts sends each candidate token through parseUri and then
 * fromUri, and loadDefaults reads back what saveDefaults wrote, then decrypts the password.
 */
package com.app.terminal;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.crashlytics.android.Crashlytics;
import com.da.terminal.dashboard.DashboardItem;
import com.google.android.gms.ads.AdRequest;

import java.io.IOException;
import java.net.SocketException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.net.ssl.SSLPeerUnverifiedException;

public class ConnectionUtils {
    /**
     * Decrypts the stored password in place. Any failure leaves the value
     * unchanged and is swallowed.
     */
    public static ContentValues decryptPassword(ContentValues values) {
        // Below API 23, without a key, or with an empty password, nothing is attempted and the
        // same values object comes back as it was given.
        if (Build.VERSION.SDK_INT >= 23 && AppSettings.encryptionKey != null && !TextUtils.isEmpty(values.getAsString("password")))
            try {
                // Host, port and login in these same values form the IV, so changing any of them
                // after encryption makes this decryption throw.
                values.put("password", decrypt(values.getAsString("password"), AppSettings.encryptionKey, values));
            } catch (Exception e) {
            }
        return values;
    }
    /**
     * Maps a connection IOException to a short reason for display, looking at its cause first and
     * only falling back to the exception's own type when there is no cause.
     */
    public static String describeFailure(IOException exception) {
        String cause;
        if (exception.getCause() != null) {
            if (exception.getCause() instanceof CertificateException) {
                cause = "Untrusted connection";
            } else {
                String msg = exception.getCause().getMessage();
                // Takes the text inside the last pair of parentheses, so a cause message such as
                // "connect failed: ECONNREFUSED (Connection refused)" yields "Connection refused".
                if (msg != null && msg.lastIndexOf(")") > msg.lastIndexOf("("))
                    cause = msg.substring(msg.lastIndexOf("(") + 1, msg.lastIndexOf(")"));
                else
                    cause = "";
                // A cause message with no bracketed part, with empty brackets, or with no message
                // at all ends up with the generic text.
                if (TextUtils.isEmpty(cause))
                    cause = "Connection failed";
            }

        } else if (exception instanceof SSLPeerUnverifiedException)
            cause = "Untrusted connection";
        else if (exception instanceof SocketException)
            cause = "Not connected";
        else
            cause = "Connection failed";
        return cause;
    }

    /**
     * On success AppSettings.encryptionFailed is cleared. On failure the error is logged and the
     * flag is set, and keepPassword then chooses between returning the plain-text password or
     * replacing it with null.
     */
    public static ContentValues encryptPasswordOrClear(ContentValues values, boolean keepPassword) {
        if (Build.VERSION.SDK_INT >= 23 && AppSettings.encryptionKey != null && !TextUtils.isEmpty(values.getAsString("password")))
            try {
                // A password that already decrypts under the current key and connection fields is
                // taken as encrypted and left alone, so calling this twice on the same values does
                // not encrypt twice.
                if (!canDecrypt(values.getAsString("password"), AppSettings.encryptionKey, values)) {
                    values.put("password", encrypt(values.getAsString("password"), AppSettings.encryptionKey, values));
                }
                AppSettings.encryptionFailed = false;
            } catch (Exception e) {
                Crashlytics.log("password encryption failed");
                Crashlytics.logException(e);
                AppSettings.encryptionFailed = true;
                if (keepPassword) {
                    return values;
                }
                // The key stays in the values with a null value rather than being removed.
                values.put("password", (String) null);
            }
        return values;
    }

    /**
     * Writes each String, Integer or Boolean entry and removes keys whose value is null; values of
     * any other type, such as Long, are ignored. apply() updates the in-memory preferences at once
     * and writes to disk in the background.
     */
    public static void saveDefaults(Context context, ContentValues defaults) {
        SharedPreferences prefs = context.getSharedPreferences("defaults", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        for (String key : defaults.keySet()) {
            Object v = defaults.get(key);
            if (v instanceof String)
                prefsEditor.putString(key, (String) v);
            else if (v instanceof Integer)
                prefsEditor.putInt(key, (Integer) v);
            else if (v instanceof Boolean)
                prefsEditor.putBoolean(key, (Boolean) v);
            else if (v == null)
                prefsEditor.remove(key);
        }
        prefsEditor.apply();
    }

    /**
     * Builds one ACTION_SEND intent that shares every given profile as subject, plain text and
     * HTML, and returns null when called with no profiles. For two profiles the subject is both
     * titles, each followed by a space. The text holds each profile's name, a blank line, its URI
     * and a blank line. The HTML holds one linked paragraph per profile.
     */
    public static Intent buildShareIntent(ContentValues... connections) {
        if (connections.length == 0) return null;
        Intent intent = new Intent(Intent.ACTION_SEND);
        String title = "";
        String text = "";
        String htmlText = "";
        for (int i = 0; i < connections.length; i++) {
            String protocol;
            if (connections[i].getAsString("protocol") == null)
                protocol = "SSH";
            else
                protocol = SchemeInfo.getTitle(connections[i].getAsString("protocol"));
            title += ProfileValues.titleFor(connections[i], protocol) + " ";
            // toUri with false leaves login, password and key fields out of the shared link.
            text += connections[i].getAsString("name") + "\n\n" +
                    ProfileValues.toUri(connections[i], false).toString()
                    + "\n\n";
            htmlText += "<p><a href=\"" + ProfileValues.toUri(connections[i], false).toString() + "\">" + connections[i].getAsString("name") + "</a></p>";

        }
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_HTML_TEXT, htmlText);
        intent.setType("text/html");
        return intent;
    }

    /**
     * Returns Base64 text of the AES/CBC/PKCS7 ciphertext, or value unchanged below API 23. value
     * must be a String, since it is cast to one.
     */
    public static String encrypt(CharSequence value, Key key, ContentValues connection) throws Exception {
        if (Build.VERSION.SDK_INT >= 23) {
            if (key == null)
                throw new Exception();
            Cipher c = Cipher.getInstance("AES/CBC/PKCS7PADDING");
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The MD5 digest is 16 bytes, the AES block size, so it serves directly as the IV; a
            // missing field enters the digest as the text "null".
            md.update((connection.getAsString("host") + connection.getAsString("port") + connection.getAsString("login")).getBytes());
            c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(md.digest()));
            // Base64.DEFAULT inserts line breaks and a trailing newline; decrypt decodes with the
            // same flag.
            return Base64.encodeToString(c.doFinal(((String) value).getBytes()), Base64.DEFAULT);
        }
        return (String) value;
    }

    /**
     * Reports whether value decrypts without error under key and this connection's host, port and
     * login. Below API 23 it returns false.
     */
    public static boolean canDecrypt(CharSequence value, Key key, ContentValues connection) {
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                decrypt(String.valueOf(value), key, connection);
                return true;
            } catch (Exception e) {
                // ignore
                return false;
            }
        }
        return false;
    }

    /**
     * Mirrors encrypt with the same IV derivation, and returns value unchanged below API 23.
     */
    public static String decrypt(CharSequence value, Key key, ContentValues connection) throws Exception {
        if (Build.VERSION.SDK_INT >= 23) {
            if (key == null)
                throw new Exception();
            byte[] dataBytes = Base64.decode((String) value, Base64.DEFAULT);
            // CBC output is a whole number of 16-byte blocks, so a decoded length of, say, 20
            // bytes cannot be ciphertext and is rejected before the cipher runs.
            if (dataBytes.length % 16 > 0)
                throw new Exception();
            Cipher c = Cipher.getInstance("AES/CBC/PKCS7PADDING");
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update((connection.getAsString("host") + connection.getAsString("port") + connection.getAsString("login")).getBytes());
            c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(md.digest()));
            // Uses the platform default charset, the same one encrypt used for getBytes.
            return new String(c.doFinal(dataBytes));
        }
        return (String) value;
    }

    /**
     * Fills a dashboard entry with titleFor as the title, the login as the status line and an icon
     * picked by protocol. protocolOf turns a missing or unknown protocol into ssh, which reaches
     * the final branch.
     */
    public static DashboardItem toDashboardItem(ContentValues connection, Bundle extras) {
        DashboardItem item = new DashboardItem();
        item.extras = extras;
        item.title = ProfileValues.titleFor(connection, "Bookmark");
        item.status = connection.getAsString("login");
        String protocol = ProfileValues.protocolOf(connection);
        if (protocol.equalsIgnoreCase("tcp") || protocol.equalsIgnoreCase("raw")) {
            item.iconRes = R.drawable.ic_raw_24px;
        } else if (protocol.equalsIgnoreCase("ssl"))
            item.iconRes = R.drawable.ic_ssl_24px;
        else if (protocol.equalsIgnoreCase("terminal")) {
            // A local terminal reuses the raw icon and shows its shell command in place of the
            // login.
            item.iconRes = R.drawable.ic_raw_24px;
            item.status = connection.getAsString("shell");
        } else
            item.iconRes = R.drawable.ic_ssh_24px;
        // The item holds this same ContentValues object, so later edits to it show through the
        // item.
        item.values = connection;
        return item;
    }

    /**
     * Copies the cursor's current row, column names becoming keys; the cursor must already be
     * positioned on a row.
     */
    public static DashboardItem cursorToDashboardItem(Cursor connection, Bundle extras) {
        ContentValues cv = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(connection, cv);
        return toDashboardItem(cv, extras);
    }

    /**
     * Registers a fixed set of device IDs with the ad request builder as test devices.
     */
    public static void addTestDeviceIds(AdRequest.Builder builder) {
        builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        builder.addTestDevice("116872DD826FE5AC29BF64C4A1E54BFE");
        builder.addTestDevice("27FD6F226AD987D02C62DFA682D7ECCB");
        builder.addTestDevice("9FCACAC64C2EF89F66664FFC7AFD12F0");
        builder.addTestDevice("5C2A75A7E8FB950A17E470D6F1F56751");
        builder.addTestDevice("732F80573EA0FA9520100012997981FA");
        builder.addTestDevice("C7F9279F27CB219BCE1F0D2B44240A92");
        builder.addTestDevice("C629F73C040B0E94456FCA7002A953F0");

    }

    public static ArrayList<ContentValues> parseHosts(String block) {
        ArrayList<ContentValues> results = new ArrayList<ContentValues>();
        if (TextUtils.isEmpty(block))
            return results;

        // Splitting on single whitespace characters turns a run of spaces into empty tokens. An
        // empty token matches the hostname pattern but has no dot, so it is skipped.
        String[] parts = block.split("\\s");
        for (int x = 0; x < parts.length; x++) {
            if (parts[x].matches("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}")) {
                // IP address
                ContentValues c = new ContentValues();
                // An exception from fromUri, such as a non-numeric _id or port query value, drops
                // only this token.
                try {
                    Uri u = parseUri(parts[x]);
                    c = ConnectionUtils.fromUri(u);
                    results.add(c);
                } catch (Exception ex) {
                    // Not parseable to an URI
                }
            } else if (parts[x].matches("^[a-zA-Z]+:.+")) {
                // Is a URI
                ContentValues c = new ContentValues();
                try {
                    // file: URIs point at local files, not hosts, so they are skipped before
                    // parsing.
                    if (parts[x].startsWith("file:"))
                        continue;
                    Uri u = parseUri(parts[x]);
                    c = ConnectionUtils.fromUri(u);
                    results.add(c);
                } catch (Exception ex) {
                    // Not a parseable URI
                }
            } else if (parts[x].matches("[a-zA-Z]*[a-zA-Z0-9.]*[a-zA-Z]*") && parts[x].contains(".")) {
                // Probably a hostname
                ContentValues c = new ContentValues();
                try {
                    Uri u = parseUri(parts[x]);
                    c = ConnectionUtils.fromUri(u);
                    results.add(c);
                } catch (Exception ex) {
                    // Not parseable to an URI
                }
            }
        }
        return results;
    }

    public static Uri parseUri(String uriString) {
        Uri uri = Uri.parse(uriString);
        String scheme = uri.getScheme();
        if (TextUtils.isEmpty(scheme)) {
            uri = Uri.parse("ssh://" + uriString);
        } else {
            if (scheme.equalsIgnoreCase("ssh") || scheme.equalsIgnoreCase("raw") || scheme.equalsIgnoreCase("tcp")) {
                // Currently valid
            } else if (scheme.equalsIgnoreCase("ssl")) {
                uriString = uriString.replaceFirst(Pattern.quote("://"), ":").replaceFirst(Pattern.quote(":"), "://");
                uri = Uri.parse(uriString);
            } else {
                // Unknown scheme, treat the whole string as an SSH address
                uri = Uri.parse("ssh://" + uriString);
            }
        }

        return uri;
    }

    /**
     * Reads scheme, host, port and user info into protocol, host, port and login, then turns each
     * query parameter into a field. A null uri yields an empty ContentValues.
     */
    public static ContentValues fromUri(Uri uri) {

        ContentValues cv = new ContentValues();
        if (uri == null) return cv;
        cv.put("protocol", uri.getScheme());
        cv.put("host", uri.getHost());
        int port = uri.getPort();
        // getPort gives -1 when the authority has no port, so port stays unset and portOf can
        // later choose one by protocol.
        if (port != -1)
            cv.put("port", uri.getPort());
        if (uri.getUserInfo() != null) {
            // User info is everything before the @, so user:secret@host gives the login
            // user:secret.
            cv.put("login", uri.getUserInfo());
        }

        // Query parameters are read after the authority, so a port parameter replaces the
        // authority's port. parseInt throws on a non-numeric _id or port, and parseBoolean reads
        // anything but true, in any letter case, as false.
        for (String name : uri.getQueryParameterNames()) {
            if (name.equals("_id") || name.equals("port")) {
                cv.put(name, Integer.parseInt(uri.getQueryParameter(name)));
            } else if (name.equals("keepalive") || name.equals("wrap") || name.equals("echo")) {
                cv.put(name, Boolean.parseBoolean(uri.getQueryParameter(name)));
            } else {
                cv.put(name, uri.getQueryParameter(name));
            }
        }
        // The leading underscore makes withoutNullValues drop _uri, so toUri does not echo it
        // back.
        cv.put("_uri", uri.toString());
        return cv;
    }

    /**
     * Copies every entry of the "defaults" preferences, keeping String, Boolean and Integer values
     * with their types.
     */
    public static ContentValues loadDefaults(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("defaults", Context.MODE_PRIVATE);
        Map<String, ?> m = prefs.getAll();
        ContentValues cv = new ContentValues();
        for (Map.Entry<String, ?> e : m.entrySet()) {
            // A port, rows or columns entry whose text is not a number makes Integer.parseInt
            // throw out of loadDefaults.
            if (e.getKey().equals("port"))
                cv.put(e.getKey(), Integer.parseInt(e.getValue().toString()));
            if (e.getKey().equals("rows"))
                cv.put(e.getKey(), Integer.parseInt(e.getValue().toString()));
            if (e.getKey().equals("columns"))
                cv.put(e.getKey(), Integer.parseInt(e.getValue().toString()));
            if (e.getValue().getClass() == String.class)
                cv.put(e.getKey(), e.getValue().toString());
            else if (e.getValue() instanceof Boolean)
                cv.put(e.getKey(), (Boolean) e.getValue());
            else if (e.getValue() instanceof Integer)
                cv.put(e.getKey(), (Integer) e.getValue());
        }
        // Decrypting needs host, port and login among the defaults to rebuild the IV.
        decryptPassword(cv);
        return cv;
    }
}
