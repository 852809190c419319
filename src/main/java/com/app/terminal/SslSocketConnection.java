/*
 * Opens a TLS socket to a host and port and relays text between it and the session's UI handler.
 * getStateExtras creates the socket, with a verifying or a non-verifying factory chosen by the
 * insecure flag, and puts the peer's first certificate into an extras bundle. It also builds a
 * reader thread that onStart later starts, so getStateExtras has to run before onStart. The reader
 * posts each received chunk as a "data" message and an error or end of stream as a "state"
 * message. onData writes outgoing text to the socket and onDisconnect closes it.
 */
package com.app.terminal;

import android.net.SSLCertificateSocketFactory;
import android.os.Bundle;
import android.os.Message;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

public class SslSocketConnection extends LooperSession {
    /**
     * Cleared by setHost and setPort, so a new target has to be confirmed as insecure again.
     */
    boolean insecure = false;
    Socket socket;
    private boolean echoEnabled;
    Thread readerThread;

    SslSocketConnection() {
        super();
        // Port 443 is the default until setPort is called.
        port = 443;
    }

    @Override
    public void setPort(int port) {
        insecure = false;
        super.setPort(port);
    }

    @Override
    public void resize(int rows, int columns) {
    }

    @Override
    public void sendData(String text) {
        super.sendData(text);
        // With echo on, sent text is also written to output so it shows locally.
        if (echoEnabled)
            output.write(text);

    }

    @Override
    public void onData(String text) {
        try {
            // The text is encoded with the platform default charset, the same one the reader uses
            // to decode.
            socket.getOutputStream().write(text.getBytes());
        } catch (IOException e) {
            // A write failure is reported to the UI as a state message instead of being thrown.
            Message msg = Message.obtain();
            Bundle data = new Bundle();
            data.putString("type", "state");
            data.putString("state", ConnectionUtils.describeFailure(e));
            msg.setData(data);
            uiHandler.sendMessage(msg);
        }
    }

    public void setEcho(boolean on) {
        echoEnabled = on;
    }

    @Override
    public void setHost(String host) {
        insecure = false;
        super.setHost(host);
    }

    public void setInsecure(boolean insecure) {
        synchronized (this) {
            this.insecure = insecure;
        }
    }

    @Override
    public Bundle getStateExtras() {
        Bundle state = new Bundle();
        try {
            // A handshake timeout of 0 means no timeout, and a null cache means sessions are not
            // cached.
            socket = (insecure ? SSLCertificateSocketFactory.getInsecure(0,
                    null)
                    : SSLCertificateSocketFactory.getDefault(0, null))
                    .createSocket(host, port);
        } catch (UnknownHostException e) {
            // The finally block still runs before this return, so the state carries an extras
            // bundle, but no reader thread is built on this path.
            state.putString("state", "Unknown host");
            return state;
        } catch (IOException e) {
            // Other I/O failures fall through, so a reader thread is still built after the failure
            // is recorded.
            state.putString("state",
                    ConnectionUtils.describeFailure(e));
        } finally {
            Bundle extras = new Bundle();
            try {
                // getSession starts the handshake if it has not run yet. An unverified peer throws
                // SSLPeerUnverifiedException, which leaves extras empty.
                if (socket instanceof SSLSocket
                        && ((SSLSocket) socket).getSession() != null
                        && ((SSLSocket) socket).getSession()
                        .getPeerCertificates().length > 0) {
                    extras.putSerializable("certificate",
                            ((SSLSocket) socket).getSession()
                                    .getPeerCertificates()[0]);
                }
            } catch (SSLPeerUnverifiedException e) {
            }
            state.putBundle("extras", extras);
        }
        readerThread = new Thread(new Runnable() {

            @Override
            public void run() {
                int read;
                // Each read yields at most 1024 bytes, and each becomes one "data" message.
                byte[] chunk = new byte[1024];
                // The loop ends on interrupt, on a lost connection, on a read error or at end of
                // stream; each of the last three posts exactly one state message.
                while (!Thread.interrupted()) {
                    try {
                        if(!socket.isConnected()) {
                            Message msg = Message.obtain();
                            Bundle data = new Bundle();
                            data.putString("type", "state");
                            data.putString("state", "Disconnected");
                            msg.setData(data);
                            uiHandler.sendMessage(msg);
                            break;
                        }
                        // This call blocks until data arrives; closing the socket in onDisconnect
                        // makes it throw and ends the loop.
                        read = socket.getInputStream().read(chunk);
                    } catch (IOException e) {
                        Message msg = Message.obtain();
                        Bundle data = new Bundle();
                        data.putString("type", "state");
                        data.putString("state", ConnectionUtils.describeFailure(e));
                        msg.setData(data);
                        uiHandler.sendMessage(msg);
                        break;
                    }
                    if (read != -1) {
                        Message msg = Message.obtain();
                        Bundle data = new Bundle();
                        data.putString("type", "data");
                        data.putString("data", new String(chunk, 0, read));
                        msg.setData(data);
                        uiHandler.sendMessage(msg);
                    } else {
                        Message msg = Message.obtain();
                        Bundle data = new Bundle();
                        data.putString("type", "state");
                        data.putString("state", "Disconnected");
                        msg.setData(data);
                        uiHandler.sendMessage(msg);
                        break;
                    }
                }
            }
        });
        return state;
    }

    @Override
    public void onDisconnect() {
        if (socket != null)
            try {
                socket.close();
            } catch (IOException e) {

            }
    }

    @Override
    protected void onStart() {
        readerThread.start();
    }
}
