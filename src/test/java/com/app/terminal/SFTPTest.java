package com.app.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.FileHandle;
import org.apache.sshd.sftp.server.SftpEventListener;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, shadows = SFTPTest.ShadowPlatformService.class)
public class SFTPTest {
    /** As the platform does, startForeground with id 0 leaves the service in the background. */
    @Implements(Service.class)
    public static class ShadowPlatformService extends ShadowService {
        /**
         * Only a nonzero id reaches ShadowService, so a zero id records no foreground notification
         * and theServiceRunsInTheForeground fails unless the service passes a nonzero id.
         */
        @Override
        @Implementation
        protected void startForeground(int id, Notification notification) throws Exception {
            if (id != 0)
                super.startForeground(id, notification);
        }
    }

    /** A provider whose items have no rows and cannot be opened. */
    public static class EmptyProvider extends ContentProvider {
        /**
         * The authority matches the one the tests pass to setupContentProvider, so EXTRA_STREAM
         * resolves to this provider.
         */
        static final Uri ITEM = Uri.parse("content://com.app.terminal.test/photo.jpg");

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has the display name and size columns but no rows, so a query returns an
            // empty result rather than null.
            return new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set by startSftpServer and stopped after each test; tests that never start a server leave it
     * null.
     */
    SshServer sshd;
    /** Set to fail the next write past the first chunk once, as an upload that breaks off midway. */
    final AtomicBoolean failNextWrite = new AtomicBoolean();

    @After
    public void stop() throws Exception {
        if (sshd != null)
            sshd.stop();
    }

    /**
     * Serves only the SFTP subsystem, rooted at the given folder through a virtual file system, so
     * uploaded paths resolve under root. Port 0 lets the OS pick a free port, which getPort
     * returns once start has run. Any user with the matching password is accepted.
     */
    int startSftpServer(Path root) throws Exception {
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> "secret".equals(password));
        SftpSubsystemFactory sftp = new SftpSubsystemFactory();
        sftp.addSftpEventListener(new SftpEventListener() {
            @Override
            public void writing(ServerSession session, String handle, FileHandle file, long offset, byte[] data, int from, int length) throws IOException {
                // A write at offset 0 always passes. The first write at a later offset throws, and
                // getAndSet clears the flag, so every write after that one, including those of a
                // retry, succeeds.
                if (offset > 0 && failNextWrite.getAndSet(false))
                    throw new IOException("write failed");
            }
        });
        sshd.setSubsystemFactories(Collections.singletonList(sftp));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
        sshd.start();
        return sshd.getPort();
    }

    /** Waits for the upload task's state, posted as the "Upload" notification of the job. */
    Notification waitForState(String state) throws Exception {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Tries up to 200 rounds with 50 ms sleeps, about 10 seconds. Each round idles the main
        // looper so posted notifications are delivered, and the first notification whose sub text
        // equals the state is returned.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Notification n : shadowOf(manager).getAllNotifications())
                if (state.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT))))
                    return n;
            Thread.sleep(50);
        }
        throw new AssertionError("no state " + state);
    }

    @Test
    public void sharedTextIsUploadedOnceTheHostKeyIsConfirmed() throws Exception {
        Path root = folder.newFolder().toPath();
        // startSftpServer runs first, so the share targets the live server's port.
        SFTPService service = share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "hello sftp"), startSftpServer(root));

        // The notification's Confirm action sends the key back to the service.
        press(service, "Unknown host key", 2);
        waitForState("Upload complete.");
        // The dialog named the file note.txt, so the shared text must land at that path under the
        // server root.
        assertEquals("hello sftp", new String(Files.readAllBytes(root.resolve("note.txt")), StandardCharsets.UTF_8));
    }

    /**
     * Picks an SSH entry for the shared item as a tap in the chooser does: the name is asked for,
     * the activity finishes and the service starts.
     */
    SFTPService share(Intent share, int port) {
        SFTPActivity activity = Robolectric.buildActivity(SFTPActivity.class, share).setup().get();
        // Values parsed from an ssh URI for the test server, plus the password the server accepts;
        // setValues stands for the tap on the entry.
        ContentValues values = ConnectionUtils.fromUri(ConnectionUtils.parseUri("ssh://user@127.0.0.1:" + port));
        values.put("password", "secret");
        activity.setValues(values);
        // The latest dialog is the file name prompt that the activity shows after setValues.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.string)).setText("note.txt");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The activity must finish once the name is confirmed and leave the upload to the service.
        assertTrue(activity.isFinishing());
        // Robolectric does not run the started service, so the recorded intent is used to build it
        // and deliver the first start command, with start id 1.
        Intent start = shadowOf(activity).getNextStartedService();
        SFTPService service = Robolectric.buildService(SFTPService.class, start).create().get();
        service.onStartCommand(start, 0, 1);
        return service;
    }

    /** Presses the first action of the job's notification in the given state. */
    void press(SFTPService service, String state, int startId) throws Exception {
        // The action's pending intent is not fired. Its saved intent goes straight to
        // onStartCommand, as a tap on the action would deliver it.
        service.onStartCommand(shadowOf(waitForState(state).actions[0].actionIntent).getSavedIntent(), 0, startId);
    }

    @Test
    public void theServiceRunsInTheForeground() throws Exception {
        // Port 1 has no server. The test only checks for a foreground notification, which the
        // shadow records only for a nonzero id.
        SFTPService service = share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "hello sftp"), 1);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void anExistingFileIsKeptAndTheConnectionClosed() throws Exception {
        Path root = folder.newFolder().toPath();
        // A file already sits at the name the dialog will choose.
        Files.write(root.resolve("note.txt"), "old".getBytes(StandardCharsets.UTF_8));
        SFTPService service = share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "hello sftp"), startSftpServer(root));
        press(service, "Unknown host key", 2);
        waitForState("File exists");
        // Once the job reports File exists, its SSH session must also close; this polls for up to
        // about 5 seconds.
        for (int i = 0; i < 100 && !sshd.getActiveSessions().isEmpty(); i++)
            Thread.sleep(50);
        assertTrue(sshd.getActiveSessions().isEmpty());
        // The existing content is left untouched.
        assertEquals("old", new String(Files.readAllBytes(root.resolve("note.txt")), StandardCharsets.UTF_8));
    }

    @Test
    public void aRetryAfterAnUploadBrokeOffUploadsTheWholeText() throws Exception {
        Path root = folder.newFolder().toPath();
        StringBuilder text = new StringBuilder();
        // Appends numbered lines until the text reaches 100000 characters, enough that the upload
        // writes past offset 0 and the armed listener can break it off.
        for (int i = 0; text.length() < 100000; i++)
            text.append("line ").append(i).append('\n');
        // Armed before the share, so the first upload fails after its first chunk.
        failNextWrite.set(true);
        SFTPService service = share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text.toString()), startSftpServer(root));
        // The host key is confirmed, the failed upload retried, then the first action taken in the
        // File exists state that the partial file brings about. The final file must hold the whole
        // text, not a leftover part.
        press(service, "Unknown host key", 2);
        press(service, "Upload unsuccessful.", 3);
        press(service, "File exists", 4);
        waitForState("Upload complete.");
        assertEquals(text.toString(), new String(Files.readAllBytes(root.resolve("note.txt")), StandardCharsets.UTF_8));
    }

    @Test
    public void aSharedItemWithoutARowAsksForItsName() {
        // Registers EmptyProvider so the shared stream resolves to its empty query.
        Robolectric.setupContentProvider(EmptyProvider.class, "com.app.terminal.test");
        SFTPActivity activity = Robolectric.buildActivity(SFTPActivity.class,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, EmptyProvider.ITEM)).setup().get();
        // With no row to read a display name from, fileName stays null and the name has to be
        // asked for.
        assertNull(activity.fileName);
    }

    @Test
    public void aSharedItemThatCannotBeOpenedFailsTheUpload() throws Exception {
        Robolectric.setupContentProvider(EmptyProvider.class, "com.app.terminal.test");
        // The item cannot be opened, so the job must end in Upload unsuccessful.
        share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, EmptyProvider.ITEM), 1);
        waitForState("Upload unsuccessful.");
    }

    @Test
    public void aRetryLeftFromAnEndedProcessStopsTheService() throws Exception {
        Robolectric.setupContentProvider(EmptyProvider.class, "com.app.terminal.test");
        share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, EmptyProvider.ITEM), 1);
        // The retry action's intent, kept from the failed job.
        Intent retry = shadowOf(waitForState("Upload unsuccessful.").actions[0].actionIntent).getSavedIntent();
        // A fresh service instance has none of the first job's state, as after the process ended;
        // given the retry, it must stop itself.
        SFTPService service = Robolectric.buildService(SFTPService.class, retry).create().get();
        service.onStartCommand(retry, 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
