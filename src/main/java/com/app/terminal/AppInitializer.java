package com.app.terminal;

import android.content.Context;

/**
 * App-wide start-up that TerminalApplication runs once: hands the application context to the
 * parts that read resources outside any activity.
 */
class AppInitializer {
    static void init(Context context) {
        ServiceRegistry.setAppContext(context.getApplicationContext());
    }
}
