/*
 * Abstract session whose work runs on a private looper thread. Public calls such as connect,
 * start, sendData and disconnect post Bundle messages keyed by "type" to workerHandler. Its thread
 * calls the subclass hooks onStart, onData and onDisconnect. Results come back as messages to
 * uiHandler, which hands state changes to StateObservable and writes data messages to output.
 * Callers block in awaitWorkerHandler until the looper thread has created workerHandler, and quit
 * ends that thread.
 */
package com.app.terminal;

import android.database.Observable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

public abstract class LooperSession extends SessionBase {
    /**
     * uiHandler runs on the constructing thread's looper; workerHandler is created on the looper
     * thread, and callers wait for it through ready.
     */
    Handler uiHandler, workerHandler;
    LooperThread thread;
    Bundle extras;
    /**
     * Guarded by the thread object's monitor and set once, by LooperThread.run.
     */
    boolean ready = false;
    public StateObservable observable = new StateObservable();
    /**
     * Last state delivered by dispatchState; sendData checks it before sending.
     */
    String status = "Not connected";
    protected String host = "localhost";
    int port = 22;
    abstract protected void onStart();

    abstract protected Bundle getStateExtras();

    abstract protected void onData(String data);

    abstract protected void onDisconnect();

    /**
     * The no-argument Handler binds to the calling thread's Looper, so a session must be
     * constructed on a thread that has one, such as the main thread.
     */
    LooperSession() {
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A state message carries the state and an optional nested extras bundle; a data
                // message carries text for output.
                if (msg.getData().getString("type").equals("state")) {
                    observable.dispatchState(msg.getData().getString("state"), msg.getData().getBundle("extras"));
                } else if (msg.getData().getString("type").equals("data")) {
                    output.write(msg.getData().getString("data"));
                }
            }
        };

        thread = new LooperThread();
        thread.start();
    }

    @Override
    public void connect() {
        if (!awaitWorkerHandler())
            return;
        Message m = Message.obtain();
        Bundle data = new Bundle();
        data.putString("type", "connect");
        m.setData(data);
        workerHandler.sendMessage(m);
    }

    public void setKeepalive(boolean b) {
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public class LooperThread extends Thread {
        @Override
        public void run() {
            Looper.prepare();

            workerHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    String type = msg.getData().getString("type");
                    // connect answers with two state messages, first Connecting and then one built
                    // from getStateExtras. Those extras are merged into the message itself, so the
                    // subclass must put "state", and a nested "extras" bundle if wanted, for
                    // uiHandler to read.
                    if (type.equals("connect")) {
                        Message m = Message.obtain();
                        Bundle data = new Bundle();
                        data.putString("type", "state");
                        data.putString("state", "Connecting");
                        m.setData(data);
                        uiHandler.sendMessage(m);

                        m = Message.obtain();
                        data = new Bundle();
                        data.putString("type", "state");
                        Bundle extras = getStateExtras();
                        if (extras != null) {
                            data.putAll(extras);
                        }
                        m.setData(data);
                        uiHandler.sendMessage(m);
                    } else if (type.equals("start")) {
                        onStart();
                    } else if (type.equals("data")) {
                        onData(msg.getData().getString("data"));
                    } else if (type.equals("disconnect")) {
                        onDisconnect();
                    }
                }
            };

            // This locks the thread object, the monitor awaitWorkerHandler waits on, so
            // setting ready and notifying wakes those waiters.
            synchronized (this) {
                ready = true;
                this.notifyAll();
            }

            // This blocks for the life of the thread, until quit() stops the looper.
            Looper.loop();
        }
    }

    @Override
    public void start() {
        Message m = Message.obtain();
        Bundle data = new Bundle();
        data.putString("type", "start");
        m.setData(data);
        workerHandler.sendMessage(m);
    }

    @Override
    public void disconnect() {
        // Waits for workerHandler as connect does.
        if (!awaitWorkerHandler())
            return;
        Message m = Message.obtain();
        Bundle data = new Bundle();
        data.putString("type", "disconnect");
        m.setData(data);
        workerHandler.sendMessage(m);
    }

    /**
     * Ends the looper thread once the messages already queued, such as a disconnect, are handled.
     * For a session that is done with: it takes no further commands.
     */
    public void quit() {
        if (!awaitWorkerHandler())
            return;
        workerHandler.getLooper().quitSafely();
    }

    /**
     * Waits until the looper thread has created workerHandler; false when interrupted first.
     */
    private boolean awaitWorkerHandler() {
        // Waits on the thread object, the monitor LooperThread.run notifies; wait releases that
        // monitor meanwhile, and the loop rechecks ready after each wake-up.
        synchronized (thread) {
            while (!ready) {
                try {
                    thread.wait();
                } catch (InterruptedException ex) {
                    return false;
                }
            }
        }
        return true;
    }

    public void addStateListener(StateListener stateListener) {
        observable.registerObserver(stateListener);
    }

    interface StateListener {
        void onStateChanged(String state, Bundle extras);
    }

    @Override
    public void sendData(String data) {
        // Data goes out only while status is null or empty; any non-empty state, including the
        // initial Not connected, drops it.
        if (!TextUtils.isEmpty(status)) return;
        if (!awaitWorkerHandler())
            return;
        Message m = Message.obtain();
        Bundle d = new Bundle();
        d.putString("type", "data");
        d.putString("data", data);
        m.setData(d);
        workerHandler.sendMessage(m);
    }

    public void removeAllListeners() {
        this.observable.unregisterAll();
    }

    public class StateObservable extends Observable {
        /**
         * Stores the new state and notifies all registered listeners.
         *
         * @param state  The new state
         * @param extras The extras belonging to the state
         */
        public void dispatchState(String state, Bundle extras) {
            // Runs on uiHandler's thread and calls listeners from the last registered to the
            // first.
            synchronized (mObservers) {
                status = state;
                LooperSession.this.extras = extras;
                for (int i = mObservers.size() - 1; i >= 0; i--) {
                    ((StateListener) mObservers.get(i)).onStateChanged(state, extras);
                }
            }
        }
    }
}
