/*
 * A raw TCP session on LooperSession with a default port of 80. getStateExtras opens the socket
 * and prepares a reader thread, and onStart must follow it to start that thread. The thread
 * forwards incoming bytes to uiHandler as "data" messages and sends a "state" message when the
 * peer closes or a read fails. onData writes outgoing text straight to the socket, and with echo
 * on sendData also copies it to the local output. onDisconnect closes the socket, which also ends
 * a blocked read.
 */
package com.app.terminal;

import android.os.Bundle;
import android.os.Message;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class TerminalConnection extends LooperSession {

    Socket socket;
    private boolean echo;
    Thread readerThread;

    TerminalConnection() {
        this.port = 80;
    }

    /**
     * A raw socket has no window size to send, so this does nothing.
     */
    @Override
    public void resize(int rows, int columns) {
    }

    @Override
    public void sendData(String data) {
        super.sendData(data);

        // With local echo on, sent data is also written to the local output.
        if (echo) {
            output.write(data);
        }
    }

    @Override
    protected void onStart() {
        readerThread.start();
    }

    @Override
    public void onData(String data) {
        try {
            // Encodes with the platform default charset. A write failure becomes a state message
            // for the UI instead of an exception.
            socket.getOutputStream().write(data.getBytes());
        } catch (IOException e) {
            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putString("type", "state");
            bundle.putString("state", ConnectionUtils.describeFailure(e));
            msg.setData(bundle);
            uiHandler.sendMessage(msg);
        }
    }

    public void setEcho(boolean echo) {
        this.echo = echo;
    }

    @Override
    public void onDisconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Blocks until the socket connects. Returns null on success. On failure it returns a bundle
     * whose "state" is "Unknown host" for a name resolution error, or the description of any other
     * IOException. The reader thread is created only on success, so onStart may run only after a
     * null result.
     */
    @Override
    public Bundle getStateExtras() {
        Bundle bundle = new Bundle();
        String state = "Unknown host";

        try {
            final InetSocketAddress address = new InetSocketAddress(host, port);

            socket = new Socket();
            socket.connect(address);
        } catch (UnknownHostException e) {
            // Caught before IOException, which it extends, so it gets its own fixed text.
            bundle.putString("state", state);
            return bundle;
        } catch (IOException e) {
            state = ConnectionUtils.describeFailure(e);
            bundle.putString("state", state);
            return bundle;
        }

        readerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each read takes up to 1024 bytes and becomes one data message.
                byte[] buffer = new byte[1024];
                int bytesRead;

                while (true) {
                    // Checked only between reads, so an interrupt does not end a read that is
                    // already blocked; Thread.interrupted also clears the flag.
                    if (Thread.interrupted()) {
                        return;
                    }

                    if (!socket.isConnected()) {
                        Message msg = Message.obtain();
                        Bundle bundle = new Bundle();
                        bundle.putString("type", "state");
                        bundle.putString("state", "Disconnected");
                        msg.setData(bundle);
                        uiHandler.sendMessage(msg);
                        return;
                    }

                    try {
                        bytesRead = socket.getInputStream().read(buffer);
                    } catch (IOException e) {
                        Message msg = Message.obtain();
                        Bundle bundle = new Bundle();
                        bundle.putString("type", "state");
                        bundle.putString("state", ConnectionUtils.describeFailure(e));
                        msg.setData(bundle);
                        uiHandler.sendMessage(msg);
                        return;
                    }

                    // A result of -1 means the peer closed the stream; the thread reports
                    // Disconnected and exits.
                    if (bytesRead != -1) {
                        Message msg = Message.obtain();
						Bundle bundle = new Bundle();
						bundle.putString("type", "data");
                        bundle.putString("data", new String(buffer, 0, bytesRead));
						msg.setData(bundle);
						uiHandler.sendMessage(msg);
                    } else {
                        Message msg = Message.obtain();
                        Bundle bundle = new Bundle();
                        bundle.putString("type", "state");
                        bundle.putString("state", "Disconnected");
                        msg.setData(bundle);
                        uiHandler.sendMessage(msg);
                        return;
                    }
                }
            }
        });

        return null;
    }
}
