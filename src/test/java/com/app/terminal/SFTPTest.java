package com.app.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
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

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, shadows = SFTPTest.ShadowPlatformService.class)
public class SFTPTest {
    /** As the platform does, startForeground with id 0 leaves the service in the background. */
    @Implements(Service.class)
    public static class ShadowPlatformService extends ShadowService {
        @Override
        @Implementation
        protected void startForeground(int id, Notification notification) throws Exception {
            if (id != 0)
                super.startForeground(id, notification);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    SshServer sshd;

    @After
    public void stop() throws Exception {
        if (sshd != null)
            sshd.stop();
    }

    int startSftpServer(Path root) throws Exception {
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> "secret".equals(password));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
        sshd.start();
        return sshd.getPort();
    }

    /** Waits for the upload task's state, posted as the "Upload" notification of the job. */
    Notification waitForState(String state) throws Exception {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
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
        int port = startSftpServer(root);
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "hello sftp");
        SFTPActivity activity = Robolectric.buildActivity(SFTPActivity.class, share).setup().get();

        // A tap on an SSH entry of the chooser: the name is asked for, then the upload starts.
        ContentValues values = ConnectionUtils.fromUri(ConnectionUtils.parseUri("ssh://user@127.0.0.1:" + port));
        values.put("password", "secret");
        activity.setValues(values);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.string)).setText("note.txt");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        Intent start = shadowOf(activity).getNextStartedService();
        SFTPService service = Robolectric.buildService(SFTPService.class, start).create().get();
        service.onStartCommand(start, 0, 1);
        Notification unknown = waitForState("Unknown host key");

        // The notification's Confirm action sends the key back to the service.
        Intent confirm = shadowOf(unknown.actions[0].actionIntent).getSavedIntent();
        service.onStartCommand(confirm, 0, 2);
        waitForState("Upload complete.");
        assertEquals("hello sftp", new String(Files.readAllBytes(root.resolve("note.txt")), StandardCharsets.UTF_8));
    }
}
