/*
 * Callbacks to clear the terminal, resize it in rows and columns, and toggle wrapping.
 */
package com.app.terminal;

public interface InputListener {
    void clear();

    void setSize(int rows, int columns);

    void setWrap(boolean wrap);
}
