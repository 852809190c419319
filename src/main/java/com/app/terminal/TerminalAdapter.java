/*
 * Base for terminal back ends: subclasses connect, disconnect, reset, resize and write input, and
 * deliver output to the AdapterListener set through setListener.
 */
package com.app.terminal;

public abstract class TerminalAdapter {
    public AdapterListener listener;

    interface AdapterListener {
        void onOutput(String str);
    }

    public abstract void connect();

    public abstract void disconnect();

    public abstract void reset();

    public abstract void setSize(int rows, int columns);

    public void setListener(AdapterListener adapterListener) {
        this.listener = adapterListener;
    }

    public abstract void write(String str);
}
