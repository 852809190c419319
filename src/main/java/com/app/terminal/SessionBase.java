package com.app.terminal;

/**
 * A terminal session as the fragments drive it. Remote text reaches the terminal through output,
 * which hands it to the adapter's listener.
 */
public abstract class SessionBase extends TerminalAdapter {
    public final Output output = new Output();

    public class Output {
        public void write(String text) {
            if (listener != null) listener.onOutput(text);
        }
    }

    public abstract void start();

    public abstract void sendData(String data);

    public void resize(int rows, int columns) {
    }

    public void pause() {
    }

    @Override
    public void reset() {
    }

    @Override
    public void setSize(int rows, int columns) {
        resize(rows, columns);
    }

    @Override
    public void write(String str) {
        sendData(str);
    }
}
