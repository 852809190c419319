/*
 * Runs SFTP uploads in the background, with one UploadJob per start request, keyed in jobs by the
 * startId that created it. onStartCommand builds a job from the launching intent's extras and
 * picks an input stream from a shared stream, clip data or plain text. It then starts an
 * UploadTask, which connects with JSch, checks whether the remote file exists and puts the stream
 * with progress callbacks. Every state change goes through the job's UploadListener, which logs it
 * to analytics and posts or replaces a notification. That notification's actions send ACTION_START
 * or ACTION_CANCEL back with the job id as the data URI's last path segment, so a job can be
 * retried, confirmed, overwritten or cancelled.
 */
package com.app.terminal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyChainIdentity;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class SFTPService extends Service {
    /**
     * Bound clients receive a LocalBinder, which exposes no methods.
     */
    private final IBinder binder = new LocalBinder();
    NotificationManagerCompat notifications;
    /**
     * Active jobs keyed by the startId that created them; the same id appears in the notification
     * action URIs.
     */
    androidx.collection.SparseArrayCompat<UploadJob> jobs = new androidx.collection.SparseArrayCompat<>();

    @Override
    public IBinder onBind(Intent i) {
        return binder;
    }

    @Override
    public void onCreate() {
        // On API 26 and above, a high-importance channel is created for upload states and a
        // low-importance one for progress.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("uploads", "Uploads", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Uploads");
            channel.setShowBadge(false);

            NotificationChannel progressChannel = new NotificationChannel("progress", "Progress", NotificationManager.IMPORTANCE_LOW);
            progressChannel.setDescription("Progress bar");
            progressChannel.setShowBadge(false);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
            notificationManager.createNotificationChannel(progressChannel);
        }
        notifications = NotificationManagerCompat.from(this);
    }

    @Override
    public boolean onUnbind(Intent i) {
        // Returning true asks the system to call onRebind on later binds.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {

    }

    @Override
    public void onDestroy() {
        jobs.clear();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request names its job by the last path segment of its data URI; the service
        // stops itself once no jobs remain. A notification action for a job that this process no
        // longer holds carries no connection values to rebuild it from, so it ends the same way.
        if (intent.getAction().equals("com.da.terminal.ACTION_CANCEL") || intent.getData() != null && !intent.hasExtra("values") && jobs.get(Integer.valueOf(intent.getData().getLastPathSegment())) == null) {
            UploadJob job = jobs.get(Integer.valueOf(intent.getData().getLastPathSegment()));
            if (job != null) {
                job.cancel();
                jobs.remove(job.id);
            }
            if (jobs.size() == 0) {
                stopSelf();
            }
            return START_NOT_STICKY;
        }
        final UploadJob job;
        Bundle startExtras = intent.getExtras();
        // A new job is made when there is no data URI or the URI names an unknown job; otherwise a
        // notification action is rerunning a stored job.
        if (intent.getData() == null || jobs.get(Integer.valueOf(intent.getData().getLastPathSegment())) == null) {
            Bundle event = new Bundle();
            FirebaseAnalytics.getInstance(this).logEvent("sftp_upload_start", event);
            job = new UploadJob(startId, new UploadListener() {
                public void onStateChanged(final UploadJob job, String message, Bundle extras) {
                    Bundle event = new Bundle();
                    // Every state, including "Not connected", is logged to analytics, and an empty
                    // message is logged as "Connected".
                    event.putString("value", TextUtils.isEmpty(message) ? "Connected" : message);
                    FirebaseAnalytics.getInstance(SFTPService.this).logEvent("sftp_upload_state", event);
                    if (message.equals("Not connected")) {
                        return;
                    }
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(SFTPService.this, "uploads");
                    builder.setSmallIcon(R.drawable.ic_file_upload_24px);
                    builder.setWhen(System.currentTimeMillis());
                    builder.setContentTitle(job.extras.getString("name"));
                    builder.setSubText(message);
                    // All actions use request code 0 and differ by data URI, so each job gets its
                    // own PendingIntents, and FLAG_UPDATE_CURRENT refreshes the extras of an
                    // existing one.
                    builder.setDeleteIntent(PendingIntent.getService(SFTPService.this, 0, new Intent("com.da.terminal.ACTION_CANCEL", Uri.parse("content://com.da.terminal.provider/bookmarks/" + job.id), SFTPService.this, SFTPService.class), PendingIntent.FLAG_UPDATE_CURRENT));

                    // Connecting shows an indeterminate bar, Uploading leaves the content text as
                    // it was, and any other message becomes the text.
                    if (message.equals("Connecting")) {
                        builder.setContentText("Upload " + job.extras.getString("name"));
                        builder.setProgress(0, 0, true);
                        builder.setChannelId("progress");
                    } else if (!message.equals("Uploading")) {
                        builder.setContentText(message);
                    }
                    if (message.equals("Uploading")) {
                        builder.setChannelId("progress");
                        long total = extras.getLong("max");
                        long count = extras.getLong("count");
                        // setProgress takes ints, so a total above Integer.MAX_VALUE, such as a 3
                        // GB file, falls back to an indeterminate bar.
                        if (total > Integer.MAX_VALUE)
                            builder.setProgress(0, 0, true);
                        else
                            builder.setProgress((int) total, (int) count, false);
                        if (total == count) {
                            builder.setSubText("Completed");
                        }
                    }
                    // Host key states show the fingerprint plus a confirm action that resends the
                    // state's extras. "File exists" offers a restart with overwrite set, and any
                    // other failure offers a plain retry.
                    if (message.equals("Unknown host key") || message.equals("Host key changed")) {
                        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
                        bigText.bigText(message + "\n" + extras.getString("fingerprint"));
                        builder.setStyle(bigText);
                        builder.addAction(R.drawable.ic_check_24px, getString(R.string.confirm), PendingIntent.getService(SFTPService.this, 0, new Intent("com.da.terminal.ACTION_START", Uri.parse("content://com.da.terminal.provider/bookmarks/" + job.id), SFTPService.this, SFTPService.class).putExtras(extras), PendingIntent.FLAG_UPDATE_CURRENT));
                    } else if (message.equals("File exists")) {
                        builder.addAction(R.drawable.ic_autorenew_24px, "Overwrite", PendingIntent.getService(SFTPService.this, 0, new Intent("com.da.terminal.ACTION_START", Uri.parse("content://com.da.terminal.provider/bookmarks/" + job.id), SFTPService.this, SFTPService.class).putExtra("overwrite", true), PendingIntent.FLAG_UPDATE_CURRENT));
                    } else if (!message.equals("Connecting") && !message.equals("Uploading") && !message.equals("Upload complete.")) {
                        builder.addAction(R.drawable.ic_autorenew_24px, "Retry", PendingIntent.getService(SFTPService.this, 0, new Intent("com.da.terminal.ACTION_START", Uri.parse("content://com.da.terminal.provider/bookmarks/" + job.id), SFTPService.this, SFTPService.class), PendingIntent.FLAG_UPDATE_CURRENT));
                    }
                    if (message.equals("Upload complete.")) {
                        builder.setAutoCancel(true);
                    }
                    // Tag "Upload" with the job id keeps each job to one notification that each
                    // state replaces; nothing is posted once the job is cancelled.
                    if (!job.isCancelled())
                        notifications.notify("Upload", job.id, builder.build());
                }
            });

            // The job keeps the start extras minus host key data, and startExtras is nulled so the
            // first run uses only these.
            job.extras.putAll(intent.getExtras());
            job.extras.remove("key");
            job.extras.remove("hostKey");
            startExtras = null;
            job.id = startId;
            // Source order: EXTRA_STREAM first, then the first clip item's URI (falling back to
            // its text when opening fails), then EXTRA_TEXT, else a fixed message.
            if (intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
                try {
                    job.uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    job.stream = getContentResolver().openInputStream(job.uri);
                } catch (FileNotFoundException e) {
                    Crashlytics.log(" sftp upload openInputStream(Intent.EXTRA_STREAM) failed");
                    Crashlytics.logException(e);
                }
            } else if (intent.getClipData() != null) {
                ClipData.Item item = intent.getClipData().getItemAt(0);
                if (item.getUri() != null) {
                    try {
                        job.stream = getContentResolver().openInputStream(item.getUri());
                        job.uri = item.getUri();
                    } catch (FileNotFoundException e) {
                        CharSequence cs = item.getText();
                        if (cs != null) {
                            // Text sources set "size" to their byte count in the platform default
                            // charset; a shared stream relies on the size extra sent by the
                            // caller.
                            byte[] bytes = cs.toString().getBytes();
                            job.stream = new ByteArrayInputStream(bytes);
                            job.extras.putLong("size", bytes.length);
                        }
                        Crashlytics.log(" sftp upload openInputStream(getClipData().getItemAt(0).getUri()) failed: " + item.getUri());
                        Crashlytics.logException(e);
                    }
                } else {
                    CharSequence cs = item.getText();
                    if (cs != null) {
                        byte[] bytes = cs.toString().getBytes();
                        job.stream = new ByteArrayInputStream(bytes);
                        job.extras.putLong("size", bytes.length);
                    }
                }
            } else if (intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
                String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                byte[] bytes = text.getBytes();
                job.stream = new ByteArrayInputStream(bytes);
                job.extras.putLong("size", bytes.length);
            } else {
                // With no source at all, these fixed bytes are uploaded and no size is set.
                job.stream = new ByteArrayInputStream("Unsupported data.".getBytes());
            }

            job.values = new ContentValues();
            // The values extra is copied into the job so later restarts still have the connection
            // data.
            job.values.putAll((ContentValues)intent.getParcelableExtra("values"));
            jobs.put(startId, job);
        } else {
            job = jobs.get(Integer.valueOf(intent.getData().getLastPathSegment()));
        }
        // startExtras is null for a new job and holds the action's extras for a restart.
        job.start(startExtras);
        // A non-zero id with a notification is what makes the service a foreground one.
        startForeground(1, new NotificationCompat.Builder(this, "progress").setSmallIcon(R.drawable.ic_file_upload_24px).setContentTitle("Uploads").build());
        return START_NOT_STICKY;
    }

    public class LocalBinder extends Binder {
    }

    public interface UploadListener {
        public void onStateChanged(UploadJob job, String message, Bundle extras);
    }

    /**
     * Makes one connect, check and upload attempt; a job creates a new task for each start because
     * an AsyncTask can execute only once.
     */
    private class UploadTask extends AsyncTask<Bundle, Void, Void> {
        SshConnection client;
        Session session;
        Channel channel;
        UploadJob job;
        int port;
        private String passphrase;

        @Override
        protected Void doInBackground(Bundle... params) {
            // The job's stored extras are overlaid with this start's, so overwrite and key apply
            // only to this run.
            Bundle extras = new Bundle(job.extras);
            if (params[0] != null)
                extras.putAll(params[0]);

            // a host key confirmed by the user is trusted from now on
            if (extras.getString("key") != null) {
                // Stored in job.extras so that later retries also connect with the confirmed key.
                job.extras.putString("hostKey", extras.getString("key"));
                SshConnection.HostKeyUpdateTask hostKeyUpdateTask = new SshConnection.HostKeyUpdateTask();
                hostKeyUpdateTask.host = job.values.getAsString("host");
                hostKeyUpdateTask.key = extras.getString("key");
                hostKeyUpdateTask.execute();
            }
            if (isCancelled())
                return null;

            // A run after one that used up a shared item opens it again; a source that cannot be
            // opened fails the run.
            if (job.stream == null && job.uri != null) {
                try {
                    job.stream = getContentResolver().openInputStream(job.uri);
                } catch (FileNotFoundException e) {
                    // reported below
                }
            }
            if (job.stream == null) {
                job.listener.onStateChanged(job, "Upload unsuccessful.", null);
                cancel(false);
                return null;
            }

            // Port 22 is used when none is stored.
            port = job.values.getAsInteger("port") != null ? job.values.getAsInteger("port") : 22;
            try {
                client = new SshConnection(null,
                        job.values.getAsString("login"),
                        job.values.getAsString("host"),
                        port, job.extras.getString("hostKey"));
            } catch(JSchException e) {
                // Each failure reports a message and cancels the task, so onPostExecute never
                // reports completion for it.
                job.listener.onStateChanged(job, SshConnection.getErrorMessage(e), null);
                cancel(false);
                return null;
            }
            try {
                session = client.getSession();
                if (job.values.getAsString("identity") != null) {
                    client.setIdentity(new KeyChainIdentity(getApplicationContext(), job.values.getAsString("identity")), passphrase);
                }
                client.setPassword(job.values.getAsString("password"));
                job.listener.onStateChanged(job, "Connecting", null);
                client.authenticate();

                channel = session.openChannel("sftp");
                channel.connect();
            } catch (JSchException e) {
                job.listener.onStateChanged(job, SshConnection.getErrorMessage(e), null);
                cancel(false);
                return null;
            } catch (SessionException e) {
                // The exception's own status and extras become the notification message and, for
                // host keys, the fingerprint and confirm data.
                job.listener.onStateChanged(job, e.getErrorMessage(), e.getExtras());
                cancel(false);
                return null;
            }

            // Unless overwrite was requested, a lookup that succeeds counts as an existing remote
            // file and stops the run with "File exists".
            if (!extras.getBoolean("overwrite", false)) {
                boolean exists = false;
                try {
                    ((ChannelSftp) channel).stat(extras.getString("name"));
                    exists = true;
                } catch (SftpException e) {
                    // the remote file does not exist
                }
                if (exists) {
                    job.listener.onStateChanged(job, "File exists", null);
                    cancel(false);
                    channel.disconnect();
                    client.disconnect();
                    return null;
                }
            }
            try {
                ((ChannelSftp) channel).put(job.stream, extras.getString("name"), new SftpProgressMonitor() {
                    long transferred = 0;
                    long lastPercent = 0;

                    @Override
                    public void init(int op, String src, String dest, long max) {
                        Bundle extras = new Bundle();
                        extras.putLong("count", 0);
                        // The total is the job's size extra, which is 0 when no size is known.
                        extras.putLong("max", job.extras.getLong("size"));
                        job.listener.onStateChanged(job, "Uploading", extras);
                    }

                    @Override
                    public boolean count(long count) {
                        transferred += count;
                        long max = job.extras.getLong("size");
                        // Notifies only when the whole percent rises: with max 1000, 15 bytes give
                        // 1% and notify, while 18 give 1% again and don't. A max of 0 or less
                        // notifies every chunk and, through short-circuit, never divides by zero.
                        boolean shouldNotify = max <= 0 || lastPercent < (lastPercent = ((transferred * 100L) / max));
                        // The final chunk always notifies, so the bar fills and "Completed" is
                        // shown.
                        if (transferred == max)
                            shouldNotify = true;

                        if (shouldNotify) {
                            Bundle extras = new Bundle();
                            extras.putLong("count", transferred);
                            extras.putLong("max", job.extras.getLong("size"));
                            job.listener.onStateChanged(job, "Uploading", extras);
                        }
                        // Returning false after a cancel tells JSch to stop the transfer.
                        return !isCancelled();
                    }

                    @Override
                    public void end() {
                    }
                }, ChannelSftp.OVERWRITE);
            } catch (SftpException e) {
                job.listener.onStateChanged(job, "Upload unsuccessful.", null);
                cancel(false);
            }
            channel.disconnect();
            client.disconnect();
            // The put used up the stream: a shared item is closed and opened again by the next
            // run, text is read again from its start.
            try {
                if (job.uri != null) {
                    job.stream.close();
                    job.stream = null;
                } else {
                    job.stream.reset();
                }
            } catch (IOException e) {
                // nothing more to release
            }

            return null;
        }

        /**
         * cancel(false) does not interrupt the worker thread, so a client still connecting is also
         * disconnected.
         */
        public void abort() {
            cancel(false);

            if (client != null && client.isConnecting())
                client.disconnect();
        }

        @Override
        protected void onCancelled(Void result) {

        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs only when doInBackground ended without a cancel, so every failure path above
            // skips it.
            job.listener.onStateChanged(job, "Upload complete.", null);
        }
    }

    public class UploadJob {
        UploadListener listener;
        InputStream stream;
        /**
         * The shared item the stream reads, or null for text.
         */
        Uri uri;
        ContentValues values;
        UploadTask task;
        public int id;
        Bundle extras = new Bundle();
        /**
         * Checked by the notification listener and reset by each start.
         */
        boolean cancelled = false;

        UploadJob(int id, UploadListener listener) {
            this.id = id;
            this.listener = listener;
        }

        public void cancel() {
            cancelled = true;
            if (task != null)
                task.abort();
        }

        public void start(Bundle extras) {
            // A restart clears the cancel flag and runs a fresh task with this job's stream and
            // values.
            cancelled = false;
            task = new UploadTask();
            task.job = this;
            task.execute(extras);
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
