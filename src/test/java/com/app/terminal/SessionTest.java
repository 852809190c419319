package com.app.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.SSLCertificateSocketFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.security.KeyChain;
import android.text.SpannableStringBuilder;

import com.jcraft.jsch.Identity;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyChainIdentity;
import com.jcraft.jsch.KeyPair;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/**
 * Each session kind against a real server on 127.0.0.1, joined as the fragments join it: state
 * listener, terminal listener, connect, start once connected, typed text through write.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class SessionTest {
    /**
     * States and extras are appended in step, so the same index in both lists belongs to one
     * report.
     */
    final List<String> states = new ArrayList<>();
    final List<Bundle> extras = new ArrayList<>();
    final StringBuilder output = new StringBuilder();
    SshServer sshd;

    @After
    public void stopServer() throws Exception {
        if (sshd != null) sshd.stop(true);
    }

    /** Joins the session as NetworkTerminalFragment and TerminalView do, connects and waits for a state. */
    String connect(LooperSession session) throws Exception {
        // Listeners are attached before connect, so the first report, Connecting, is not missed.
        session.addStateListener((state, bundle) -> {
            states.add(state);
            extras.add(bundle);
        });
        session.setListener(output::append);
        session.connect();
        // Waits for Connecting and the state after it. That second state is null on success;
        // otherwise it names the failure or the question the session asks.
        waitFor(() -> states.size() >= 2);
        assertEquals("Connecting", states.get(0));
        return states.get(1);
    }

    String typeAndRead(LooperSession session, String typed, String expected) throws Exception {
        // start is called only after connect has reported, as the screens do once connected.
        session.start();
        session.write(typed);
        waitFor(() -> output.toString().contains(expected));
        return output.toString();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 20 seconds, idling the main looper each round so states
        // posted from session threads are delivered.
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Serves a single connection on a new thread, writing back every chunk it reads until the
     * client closes; any error just ends the thread. Returns the same socket so it can wrap the
     * constructor call.
     */
    static ServerSocket echoServer(ServerSocket server) {
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            } catch (Exception e) {
            }
        }).start();
        return server;
    }

    @Test
    public void rawTcpSessionEchoesTypedText() throws Exception {
        ServerSocket server = echoServer(new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")));
        TerminalConnection session = new TerminalConnection();
        session.setHost("127.0.0.1");
        session.setPort(server.getLocalPort());
        assertNull(connect(session));
        // A non-ASCII character checks that text is encoded and decoded the same way in both
        // directions.
        assertTrue(typeAndRead(session, "héllo\n", "héllo").contains("héllo"));
        session.disconnect();
    }

    /**
     * Robolectric has no platform TLS provider: SSLCertificateSocketFactory falls back to the
     * verifying default and casts its socket to the platform's class. This builds the socket as the
     * platform does: the system trust, or the factory's own insecure trust manager.
     */
    @Implements(SSLCertificateSocketFactory.class)
    public static class ShadowSSLCertificateSocketFactory {
        @RealObject SSLCertificateSocketFactory real;

        @Implementation
        protected Socket createSocket(String host, int port) throws IOException {
            // mSecure is read by reflection. A secure factory uses the default trust and
            // handshakes at once, so an untrusted certificate fails here. An insecure one uses the
            // platform class's INSECURE_TRUST_MANAGER.
            boolean secure = ReflectionHelpers.getField(real, "mSecure");
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, secure ? null : ReflectionHelpers.<TrustManager[]>getStaticField(
                        SSLCertificateSocketFactory.class, "INSECURE_TRUST_MANAGER"), null);
                SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(host, port);
                if (secure) socket.startHandshake();
                return socket;
            } catch (GeneralSecurityException e) {
                // Setup failures surface as IOException, the only checked exception createSocket
                // declares.
                throw new IOException(e);
            }
        }
    }

    /** A key with a self-signed certificate (alias "key", password "secret"), made by the JDK's keytool. */
    static KeyStore selfSigned(String algorithm) throws Exception {
        // The temporary file is deleted first, so keytool creates a new keystore at that path
        // instead of trying to read an empty file.
        File keystore = File.createTempFile("key", ".p12");
        keystore.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "key",
                "-keyalg", algorithm, "-dname", "CN=127.0.0.1", "-validity", "1").redirectErrorStream(true).start();
        // A nonzero exit from keytool fails the test before the keystore is loaded.
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(keystore), "secret".toCharArray());
        // The store is in memory once loaded, so the file is no longer needed.
        keystore.delete();
        return store;
    }

    /** A TLS server on 127.0.0.1 with a self-signed RSA certificate. */
    static SSLServerSocket tlsServer() throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(selfSigned("RSA"), "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are given, so the server presents the self-signed certificate; whether
        // to trust it is left to the client under test.
        context.init(keys.getKeyManagers(), null, null);
        return (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(0, 2, InetAddress.getByName("127.0.0.1"));
    }

    @Test
    @Config(shadows = ShadowSSLCertificateSocketFactory.class)
    public void tlsSessionRefusesSelfSignedCertificateUnlessInsecure() throws Exception {
        SSLServerSocket server = tlsServer();
        new Thread(() -> {
            // The first connection is the verifying attempt, which fails the handshake. Once it
            // closes, the same socket serves as an echo server for the insecure retry.
            try (Socket refused = server.accept()) {
                refused.getInputStream().read();
            } catch (Exception e) {
            }
            echoServer(server);
        }).start();

        SslSocketConnection session = new SslSocketConnection();
        session.setHost("127.0.0.1");
        session.setPort(server.getLocalPort());
        // The default, verifying session must refuse the self-signed certificate.
        assertEquals("Untrusted connection", connect(session));

        // As SslTerminalFragment does once the user accepts the certificate.
        states.clear();
        extras.clear();
        session.setInsecure(true);
        session.connect();
        waitFor(() -> states.size() >= 2);
        // Success now carries the server certificate in its extras.
        assertNull(states.get(1));
        assertTrue(extras.get(1).containsKey("certificate"));
        assertTrue(typeAndRead(session, "secure\n", "secure").contains("secure"));
        session.disconnect();
    }

    int startSshServer() throws Exception {
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> "secret".equals(password));
        // cat sends back whatever the client types, so typed text returns as output.
        sshd.setShellFactory(new ProcessShellFactory("cat", "cat"));
        sshd.start();
        return sshd.getPort();
    }

    SshSessionConfig sshSession(int port, String password) {
        SshSessionConfig session = new SshSessionConfig();
        session.setHost("127.0.0.1");
        session.setPort(port);
        session.setLogin("user");
        session.setPassword(password);
        return session;
    }

    @Test
    public void sshSessionAsksForUnknownHostKeyThenRunsShellWithStoredKey() throws Exception {
        int port = startSshServer();
        // A bookmark for this host is inserted before the first connection, so the key update
        // below runs with a saved profile for that host present.
        ContentValues bookmark = ConnectionUtils.fromUri(ConnectionUtils.parseUri("ssh://user@127.0.0.1:" + port));
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Uri.parse("content://com.da.terminal.provider/bookmarks"), bookmark);

        assertEquals("Unknown host key", connect(sshSession(port, "secret")));
        // As UnknownKeyConfirmAction does: the key is stored under the host the state names.
        SshConnection.HostKeyUpdateTask task = new SshConnection.HostKeyUpdateTask();
        task.host = extras.get(1).getString("host");
        task.key = extras.get(1).getString("key");
        // doInBackground is called directly, so the key is stored synchronously on the test thread
        // before the reconnect.
        task.doInBackground();

        states.clear();
        extras.clear();
        // A new session object connects again and must find the stored key, so it succeeds without
        // asking.
        SshSessionConfig session = sshSession(port, "secret");
        assertNull(connect(session));
        // A paste longer than the channel's read buffer, in two-byte characters, comes back whole.
        String pasted = new String(new char[20000]).replace('\0', 'ü');
        assertTrue(typeAndRead(session, pasted + "\n", pasted).contains(pasted));
        session.disconnect();
    }

    @Test
    public void sshSessionWithWrongPasswordFailsAuthentication() throws Exception {
        int port = startSshServer();
        SshSessionConfig session = sshSession(port, "wrong");
        // The key the profile already holds (host_key_known), as SshTerminalFragment passes it.
        session.setKnownHostKey(PublicKeyEntry.toString(sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()).split(" ")[1]);
        assertEquals("Authentication failed", connect(session));
    }

    String hostKey() throws Exception {
        return PublicKeyEntry.toString(sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()).split(" ")[1];
    }

    @Test
    public void sshShellThatCannotOpenIsReported() throws Exception {
        int port = startSshServer();
        // With no shell factory, the server refuses the shell request after authentication.
        // connect still succeeds, and the failure only arrives after start, as a third state.
        sshd.setShellFactory(null);
        SshSessionConfig session = sshSession(port, "secret");
        session.setKnownHostKey(hostKey());
        assertNull(connect(session));
        session.start();
        waitFor(() -> states.size() >= 3);
        assertEquals("Connection failed", states.get(2));
    }

    @Test
    public void sshOutputEndingAFourByteCharacterWithOneByteWrite() throws Exception {
        SshSessionConfig session = new SshSessionConfig();
        session.setListener(output::append);
        // The stream is tested alone, without a connection; as an inner class it reports to this
        // session's listener.
        SshSessionConfig.TerminalOutputStream out = session.new TerminalOutputStream();
        byte[] emoji = "\uD83D\uDE00".getBytes(StandardCharsets.UTF_8);
        Thread writer = new Thread(() -> {
            // Three of the four bytes come first, then the last one alone. The stream must hold
            // back the incomplete sequence, so the first output is the whole character.
            out.write(emoji, 0, 3);
            out.write(emoji[3]);
        });
        // As a daemon, the thread cannot keep the test JVM running if a write never returns.
        writer.setDaemon(true);
        writer.start();
        waitFor(() -> output.length() > 0);
        assertEquals("\uD83D\uDE00", output.toString());
    }

    @Test
    public void sshSessionSignsInWithPassphraseProtectedKey() throws Exception {
        JSch jsch = new JSch();
        ByteArrayOutputStream privateKey = new ByteArrayOutputStream(), publicKey = new ByteArrayOutputStream();
        // An ECDSA key on a 256-bit curve is written out encrypted with a passphrase and loaded
        // back, so it starts encrypted.
        KeyPair generated = KeyPair.genKeyPair(jsch, KeyPair.ECDSA, 256);
        generated.writePrivateKey(privateKey, "phrase".getBytes());
        generated.writePublicKey(publicKey, "key");
        KeyPair pair = KeyPair.load(jsch, privateKey.toByteArray(), publicKey.toByteArray());
        // setPassphrase decrypts the loaded pair and decrypt without arguments returns false, so
        // the passphrase passed to setIdentity is what must unlock the key.
        Identity identity = new Identity() {
            @Override public boolean setPassphrase(byte[] passphrase) { return pair.decrypt(passphrase); }
            @Override public byte[] getPublicKeyBlob() { return pair.getPublicKeyBlob(); }
            @Override public byte[] getSignature(byte[] data) { return pair.getSignature(data); }
            @Override public boolean decrypt() { return false; }
            @Override public String getAlgName() { return "ecdsa-sha2-nistp256"; }
            @Override public String getName() { return "key"; }
            @Override public boolean isEncrypted() { return pair.isEncrypted(); }
            @Override public void clear() {}
        };
        int port = startSshServer();
        // Password login is off, so only public key authentication can succeed.
        sshd.setPasswordAuthenticator(null);
        // Any offered key: the server still checks its signature.
        sshd.setPublickeyAuthenticator((user, key, session) -> true);
        SshSessionConfig session = sshSession(port, null);
        session.setKnownHostKey(hostKey());
        session.setIdentity(identity, "phrase");
        assertNull(connect(session));
        session.disconnect();
    }

    /** The KeyChain service is not there under Robolectric: its key and certificate come from here. */
    @Implements(KeyChain.class)
    public static class ShadowKeyChain {
        /**
         * Set by the test before the session asks KeyChain for the key.
         */
        static KeyStore store;

        @Implementation
        protected static PrivateKey getPrivateKey(Context context, String alias) throws Exception {
            return (PrivateKey) store.getKey(alias, "secret".toCharArray());
        }

        @Implementation
        protected static X509Certificate[] getCertificateChain(Context context, String alias) throws Exception {
            return new X509Certificate[] {(X509Certificate) store.getCertificate(alias)};
        }
    }

    @Test
    @Config(shadows = ShadowKeyChain.class)
    public void sshSessionSignsInWithKeyChainIdentity() throws Exception {
        // An EC key from keytool; the server below accepts only its public key.
        ShadowKeyChain.store = selfSigned("EC");
        int port = startSshServer();
        sshd.setPasswordAuthenticator(null);
        PublicKey allowed = ShadowKeyChain.store.getCertificate("key").getPublicKey();
        sshd.setPublickeyAuthenticator((user, key, session) -> KeyUtils.compareKeys(key, allowed));
        SshSessionConfig session = sshSession(port, null);
        session.setKnownHostKey(PublicKeyEntry.toString(sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()).split(" ")[1]);
        // Under the ShadowKeyChain config, KeyChain lookups for alias key are answered from store,
        // with no passphrase.
        session.setIdentity(new KeyChainIdentity(RuntimeEnvironment.getApplication(), "key"), null);
        assertNull(connect(session));
        session.disconnect();
    }

    @Test
    public void localShellRunsOnPtyOfGivenSize() throws Exception {
        LocalTerminalAdapter session = new LocalTerminalAdapter(RuntimeEnvironment.getApplication());
        // Rows and then columns; stty size prints them in that order, as 30 100.
        session.setSize(30, 100);
        assertNull(connect(session));
        // The pty turns the newline after the output into a carriage return and line feed.
        assertTrue(typeAndRead(session, "stty size\n", "30 100\r\n").contains("30 100"));
        session.disconnect();
    }

    @Test
    public void localShellStartsOnPlainArmDevice() throws Exception {
        // Reports only the plain 32-bit ARM ABI, and the shell must still start.
        ShadowBuild.setSupportedAbis(new String[] {"armeabi"});
        LocalTerminalAdapter session = new LocalTerminalAdapter(RuntimeEnvironment.getApplication());
        assertNull(connect(session));
        // Arithmetic expansion prints 42, which the echoed input does not contain, so the match
        // shows the command ran.
        assertTrue(typeAndRead(session, "echo $((6*7))\n", "42\r\n").contains("42"));
        session.disconnect();
    }

    @Test
    public void localShellRunsCommandTypedInTheEditor() throws Exception {
        LocalTerminalAdapter session = new LocalTerminalAdapter(RuntimeEnvironment.getApplication());
        // The command comes as editor text. cat -n numbers each line, so a tab after 1 before the
        // typed text shows the command ran instead of the default shell.
        session.setShellCommand(new SpannableStringBuilder("cat -n"));
        assertNull(connect(session));
        assertTrue(typeAndRead(session, "typed\n", "1\ttyped").contains("1\ttyped"));
        session.disconnect();
    }
}
