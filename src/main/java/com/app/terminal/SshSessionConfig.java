/*
 * Holds the settings for an SSH shell session and connects it to the terminal through uiHandler
 * and a shared text buffer. getStateExtras must run first: it creates the buffer and the
 * connection, authenticates, and returns null on success or a bundle carrying the error state.
 * onStart then opens an xterm shell channel. The channel reads from TerminalInputStream, which
 * blocks on the buffer that onData fills, and writes to TerminalOutputStream, which decodes UTF-8
 * and posts data messages. Size and keepalive settings are stored and also applied to the live
 * channel or session when one exists.
 */
package com.app.terminal;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.Identity;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

public class SshSessionConfig extends LooperSession {
    SshConnection sshSession;
    Session jschSession;
    String login=null;
    Channel shellChannel=null;
    private Identity identity;
    String password = null;
    String passphrase = null;
    /**
     * Text typed by the user waiting to go to the server; it is also the lock that onData and the
     * reading thread notify and wait on.
     */
    StringBuffer outputBuffer;
    int keepAliveInterval = 0;
    /**
     * Used as the pty size when the shell opens; resize keeps these current.
     */
    int rows=24, columns=80;
    String knownHostKey;
    String protocol, shell;

    SshSessionConfig() {
        super();
        port = 22;
    }
    public void setKnownHostKey(String knownHostKey) {
        this.knownHostKey = knownHostKey;
    }
    public void setProtocolAndShell(String protocol, String shell) {
        this.protocol = protocol;
        this.shell = shell;
    }
    public void setLogin(String login) {
        this.login = login;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setIdentity(Identity identity, String passphrase) {
        this.identity = identity;
        this.passphrase = passphrase;
    }

    @Override
    public void setKeepalive(boolean keepalive) {
        // Keepalive on passes 30*60 = 1800 to setTimeout, off passes 0. The value is applied now if
        // connected, otherwise when the session is created.
        keepAliveInterval = keepalive ? 30*60 : 0;
        if (sshSession != null)
            sshSession.setTimeout(keepAliveInterval);
    }
    @Override
    public void resize(int rows, int columns) {
        this.rows = rows;
        this.columns = columns;
        // Before the shell opens only the stored size changes, and onStart applies it.
        if (shellChannel != null)
            ((ChannelShell)shellChannel).setPtySize(columns, rows, 0, 0);
    }
    @Override
    public void disconnect() {
        onDisconnect();
    }

    @Override
    public void onData(final String data) {
        // Wakes any read blocked on an empty buffer; this needs getStateExtras to have created the
        // buffer first.
        synchronized (outputBuffer) {
            outputBuffer.append(data);
            outputBuffer.notify();
        }
    }

    @Override
    public Bundle getStateExtras() {
        Bundle bundle = new Bundle();
        // Each attempt gets a fresh buffer, so text left from an earlier attempt is dropped.
        outputBuffer = new StringBuffer(1024);
        try {
            sshSession = new SshConnection(null, login, host, port, knownHostKey);
        } catch (JSchException e) {
            bundle.putString("state", SshConnection.getErrorMessage(e));
            return bundle;
        }
        try {
            jschSession = sshSession.getSession();
            // The identity and password are set before authenticate, which uses them.
            if (identity != null) {
                sshSession.setIdentity(identity, passphrase);
            }
            sshSession.setPassword(password);
            sshSession.setTimeout(keepAliveInterval);
            sshSession.authenticate();
        } catch (SessionException e) {
            bundle.putString("state", e.getErrorMessage());
            bundle.putBundle("extras", e.getExtras());
            return bundle;
        }
        // Null signals success; a returned bundle means the attempt failed.
        return null;
    }

    @Override
    public void onDisconnect() {
        if (sshSession != null)
            sshSession.disconnect();
    }

    @Override
    public void onStart() {
        try {
            shellChannel = jschSession.openChannel("shell");
            shellChannel.setInputStream(new TerminalInputStream());
            shellChannel.setOutputStream(new TerminalOutputStream());
            ((ChannelShell) shellChannel).setPtyType("xterm", columns, rows, 0, 0);
            // Waits up to 3000 ms for the channel to connect.
            shellChannel.connect(3*1000);
        } catch (JSchException e) {
            // The failure reaches the listeners as a state, like a failed connect.
            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putString("type", "state");
            bundle.putString("state", SshConnection.getErrorMessage(e));
            msg.setData(bundle);
            uiHandler.sendMessage(msg);
        }
    }


    class TerminalOutputStream extends OutputStream {
        Charset charset=null;
        CharsetDecoder decoder=null;
        /**
         * Bytes from the end of the last write that did not yet form a whole character.
         */
        ByteBuffer pending=null;

        TerminalOutputStream() {
            // decoder
            charset = Charset.forName("UTF-8");
            decoder = charset.newDecoder();
            // Bad bytes become replacement characters instead of raising errors, so each decode
            // runs until input is used up or output is full.
            decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
            decoder.onMalformedInput(CodingErrorAction.REPLACE);
        }

        @Override
        public void close() {
            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putString("type", "state");
            bundle.putString("state", "Disconnected");
            bundle.putInt("action", 3);
            msg.setData(bundle);
            uiHandler.sendMessage(msg);
        }

        @Override
        public void write(int b) {
            write(new byte[]{(byte)b},0,1);
        }
        @Override
        public void write(byte b[], int off, int len) {
            // add leftovers
            ByteBuffer incoming = pending == null ? ByteBuffer.allocate(len) : ByteBuffer.allocate(len+pending.remaining()).put(pending);
            incoming.put(b, off, len);
            incoming.flip();
            pending = incoming;
            // decode to string
            // At least two chars, so a surrogate pair held over from the last write fits.
            CharBuffer chars = CharBuffer.allocate(Math.max(len, 2));
            StringBuilder string = new StringBuilder(len);
            CoderResult decodeResult;
            // Decodes with more input expected, so a partial sequence stays in incoming; on
            // overflow the filled chunk is appended and decoding continues.
            while (true) {
                decodeResult = decoder.decode(incoming, chars, false);
                string.append(chars.flip());
                chars.clear();
                if (!decodeResult.isOverflow())
                    break;
            }
            // send to callback
            String data = string.toString();
            if (TextUtils.isEmpty(data))
                return;
            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putString("type", "data");
            bundle.putString("data", data);
            msg.setData(bundle);
            uiHandler.sendMessage(msg);
        }
    }

    class TerminalInputStream extends InputStream {
        @Override
        public int read() {
            char ch;
            synchronized (outputBuffer) {
                // Loops because wait can return without new data; interrupts are ignored and the
                // wait resumes.
                while (outputBuffer.length() == 0) {
                    try {
                        outputBuffer.wait();
                    } catch (InterruptedException e) {
                    }
                }
                ch = outputBuffer.charAt(0);
                outputBuffer.deleteCharAt(0);
            }
            return ch;
        }
        @Override
        public int read(byte b[], int off, int len) {
            synchronized (outputBuffer) {
                while (outputBuffer.length() == 0) {
                    try {
                        outputBuffer.wait();
                    } catch (InterruptedException e) {
                    }
                }
                // Copies the whole characters that fit in len bytes and removes those characters.
                CharBuffer chars = CharBuffer.wrap(outputBuffer);
                ByteBuffer bytes = ByteBuffer.wrap(b, off, len);
                // Encoding stops once the byte array is full, leaving chars at the first character
                // not copied; with buffer 'ab' and len 1 it returns 1 and leaves 'b'.
                Charset.defaultCharset().newEncoder().onMalformedInput(CodingErrorAction.REPLACE).encode(chars, bytes, true);
                len = bytes.position() - off;
                outputBuffer.delete(0, chars.position());
            }
            return len;
        }
    }
}
