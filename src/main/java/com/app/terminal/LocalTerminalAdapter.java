/*
 * Runs a local shell session through a bundled pty helper binary and relays its output to the UI
 * handler as messages. getStateExtras prepares everything: when the version code has grown it
 * clears the extracted binaries, it unpacks the pty helper and busybox from assets into the
 * private bin directory, starts the helper with the shell command and an environment carrying
 * TERM, PATH, HOME and the terminal size, and builds the reader thread. onStart then opens the
 * process streams and starts that thread, so it relies on getStateExtras having succeeded first.
 * onData writes typed text to the process, and onDisconnect closes its input and destroys it.
 */
package com.app.terminal;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;

public class LocalTerminalAdapter extends LooperSession {
    /**
     * The default shell; setShellCommand falls back to it for null or empty input, and
     * getStateExtras splits it on whitespace into arguments.
     */
    String shellCommand = "sh -p -";
    /**
     * Passed to the helper as PTY_ROWS and PTY_COLUMNS when the process starts; setSize only
     * stores new values, so a change reaches only the next process.
     */
    int rows = 24;
    int columns = 80;
    /**
     * Assigned in onStart from the process; the reader thread reads all output from it.
     */
    InputStream stdout;
    OutputStream stdin;
    Process process;
    /**
     * Built in getStateExtras but not started there; onStart starts it once the streams are
     * assigned.
     */
    Thread readerThread;
    Context context;

    LocalTerminalAdapter(Context context) {
        this.context = context;
    }

    @Override
    protected void onStart() {
        this.stdin = this.process.getOutputStream();
        this.stdout = this.process.getInputStream();
        this.readerThread.start();
    }

    @Override
    public void onDisconnect() {
        // Close errors are ignored so that destroy below still runs.
        if (this.stdin != null) {
            try {
                this.stdin.flush();
                this.stdin.close();
            } catch (IOException e) {
            }
        }
        if (this.process != null) {
            this.process.destroy();
        }
    }

    @Override
    public void onData(String str) {
        // Input arriving before onStart has opened the streams is dropped.
        if (this.stdin == null) {
            return;
        }
        try {
            // String.getBytes uses the platform default charset, the same one the reader thread
            // uses to decode output.
            this.stdin.write(str.getBytes());
            this.stdin.flush();
        } catch (IOException e) {
            // A write failure is reported as a "state" message described by ConnectionUtils, the
            // same Bundle shape the reader thread sends.
            Message msg = Message.obtain();
            Bundle data = new Bundle();
            data.putString("type", "state");
            data.putString("state", ConnectionUtils.describeFailure(e));
            msg.setData(data);
            this.uiHandler.sendMessage(msg);
        }
    }

    @Override
    public void setSize(int rows, int columns) {
        this.rows = rows;
        this.columns = columns;
    }

    public void setShellCommand(CharSequence charSequence) {
        this.shellCommand = TextUtils.isEmpty(charSequence) ? "sh -p -" : charSequence.toString();
    }

    // Tries to start the process up to three times, one second apart.
    public Process startProcess(ProcessBuilder processBuilder) throws IOException {
        // Trace: attempt 1 fails, sleep, attempt becomes 2; attempt 2 fails, sleep, attempt
        // becomes 3; attempt 3 fails, so the failure is logged with the command's first element
        // and that last IOException is rethrown. An interrupted sleep is ignored and the next try
        // still happens.
        int attempt = 1;
        Process process = null;
        while (process == null) {
            try {
                process = processBuilder.start();
            } catch (IOException e) {
                int next = attempt + 1;
                if (attempt >= 3) {
                    com.crashlytics.android.Crashlytics.log(processBuilder.command().get(0) + " execution failed (3 tries)");
                    throw e;
                }
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException interrupted) {
                }
                attempt = next;
            }
        }
        return process;
    }

    public void extractBusybox(File binDir) {
        String asset;
        String abi;
        // SUPPORTED_ABIS lists ABIs in order of preference from API 21 on; older releases only
        // offer CPU_ABI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            abi = Build.SUPPORTED_ABIS[0];
        } else {
            abi = Build.CPU_ABI;
        }
        // Only x86 names, x86_64 among them, select the i686 build; every other ABI gets the
        // armv7l build.
        if (abi.contains("armeabi-v7a")) {
            asset = "busybox-armv7l";
        } else {
            if (!abi.contains("x86_64") && !abi.contains("x86")) {
                asset = "busybox-armv7l";
            } else {
                asset = "busybox-i686";
            }
        }
        AssetManager assets = this.context.getAssets();
        try {
            // Copies the asset in 8 KB chunks to bin/busybox, replacing any existing file.
            InputStream in = assets.open(asset);
            OutputStream out = new FileOutputStream(new File(binDir, "busybox"));
            byte[] buffer = new byte[8192];
            while (true) {
                int read = in.read(buffer);
                if (read == -1) {
                    break;
                }
                out.write(buffer, 0, read);
            }
            out.flush();
            out.close();
            in.close();
            File busybox = new File(binDir, "busybox");
            // The copied file must be marked executable before the install run below can start it.
            busybox.setExecutable(true);
            // Lets busybox create its applet symlinks in the same directory
            startProcess(new ProcessBuilder(busybox.getAbsolutePath(), "--install", "-s", binDir.getAbsolutePath()));
        } catch (Exception e) {
            // Any failure, the install run included, removes the partial busybox so getStateExtras
            // finds it missing and extracts again next time; the error is logged, not thrown, so
            // the session start continues without busybox.
            new File(binDir, "busybox").delete();
            com.crashlytics.android.Crashlytics.log("BusyBox extraction failed");
            com.crashlytics.android.Crashlytics.logException(e);
        }
    }

    /**
     * Unlike extractBusybox, failures here propagate, so getStateExtras aborts and reports them as
     * a state.
     */
    public void extractPty(File binDir) throws IOException {
        String folder;
        String abi;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            abi = Build.SUPPORTED_ABIS[0];
        } else {
            abi = Build.CPU_ABI;
        }
        // x86_64 is tested before x86, because the longer name contains the shorter one. Any other
        // ABI, plain armeabi and arm64-v8a included, gets the 32-bit armeabi-v7a helper.
        if (abi.contains("armeabi-v7a")) {
            folder = "armeabi-v7a";
        } else if (abi.contains("x86_64")) {
            folder = "x86_64";
        } else if (abi.contains("x86")) {
            folder = "x86";
        } else {
            folder = "armeabi-v7a";
        }
        // Assets hold one pty build per ABI folder, as in x86/pty.
        InputStream in = this.context.getAssets().open(folder + "/pty");
        OutputStream out = new FileOutputStream(new File(binDir, "pty"));
        byte[] buffer = new byte[8192];
        while (true) {
            int read = in.read(buffer);
            if (read == -1) {
                break;
            } else {
                out.write(buffer, 0, read);
            }
        }
        out.flush();
        out.close();
        in.close();
        new File(binDir, "pty").setExecutable(true);
    }

    @Override
    public Bundle getStateExtras() {
        // Returned only on failure, holding a "state" message; success returns null.
        Bundle bundle = new Bundle();
        try {
            // Extracted binaries are dropped so the current ones get unpacked again
            if (AppSettings.versionCode > AppSettings.savedVersionCode) {
                // Only plain files are removed and directories stay; the existence checks below
                // then find pty and busybox missing and extract them afresh.
                for (File file : this.context.getDir("bin", Context.MODE_PRIVATE).listFiles()) {
                    if (!file.isDirectory()) {
                        file.delete();
                    }
                }
            }
            File pty = new File(this.context.getDir("bin", Context.MODE_PRIVATE), "pty");
            if (!pty.exists()) {
                extractPty(this.context.getDir("bin", Context.MODE_PRIVATE));
            }
            if (!new File(this.context.getDir("bin", Context.MODE_PRIVATE), "busybox").exists()) {
                extractBusybox(this.context.getDir("bin", Context.MODE_PRIVATE));
            }
            // The pty helper comes first, followed by the words of the shell command
            StringTokenizer stringTokenizer = new StringTokenizer(this.shellCommand);
            // Trace for the default "sh -p -": the list becomes [pty path, "sh", "-p", "-"], so
            // the helper runs with the shell command as its arguments. Quotes get no special
            // treatment; words are split on whitespace only.
            ArrayList command = new ArrayList();
            String argument = pty.getAbsolutePath();
            while (true) {
                command.add(argument);
                if (!stringTokenizer.hasMoreTokens()) {
                    break;
                }
                argument = stringTokenizer.nextToken();
            }
            // stderr is merged into stdout, so the reader thread receives both through one stream.
            ProcessBuilder processBuilder = new ProcessBuilder(command).redirectErrorStream(true);
            // The working directory and HOME both point at the app's files directory.
            processBuilder.directory(this.context.getFilesDir());
            Map<String, String> environment = processBuilder.environment();
            environment.put("TERM", "xterm");
            String path;
            // The bin directory is appended, so existing PATH entries are searched first; for
            // example "/system/bin" becomes "/system/bin:" followed by the bin path.
            if (environment.get("PATH") == null) {
                path = this.context.getDir("bin", Context.MODE_PRIVATE).getAbsolutePath();
            } else {
                path = environment.get("PATH") + ":" + this.context.getDir("bin", Context.MODE_PRIVATE).getAbsolutePath();
            }
            environment.put("PATH", path);
            environment.put("HOME", this.context.getFilesDir().getAbsolutePath());
            environment.put("PTY_ROWS", String.valueOf(this.rows));
            environment.put("PTY_COLUMNS", String.valueOf(this.columns));
            // The process is started here, before onStart, with up to three tries.
            this.process = startProcess(processBuilder);
            this.readerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Reported when output reaches end of stream; an IOException replaces it with
                    // the error message, or with "IO Error" when that message is empty.
                    String state = "Finished";
                    byte[] buffer = new byte[1024];
                    // Each pass first asks for the exit value; once the process has exited the
                    // thread reports "Finished" and stops, otherwise it performs one blocking
                    // read.
                    while (!Thread.interrupted()) {
                        try {
                            // Throws while the process is still running
                            LocalTerminalAdapter.this.process.exitValue();
                            Message msg = Message.obtain();
                            Bundle data = new Bundle();
                            data.putString("type", "state");
                            data.putString("state", "Finished");
                            msg.setData(data);
                            LocalTerminalAdapter.this.uiHandler.sendMessage(msg);
                            return;
                        } catch (Exception e) {
                            try {
                                // Each chunk of up to 1024 bytes is sent as its own "data"
                                // message.
                                int read = LocalTerminalAdapter.this.stdout.read(buffer);
                                if (read != -1) {
                                    Message msg = Message.obtain();
                                    Bundle data = new Bundle();
                                    data.putString("type", "data");
                                    data.putString("data", new String(buffer, 0, read));
                                    msg.setData(data);
                                    LocalTerminalAdapter.this.uiHandler.sendMessage(msg);
                                } else {
                                    Message msg = Message.obtain();
                                    Bundle data = new Bundle();
                                    data.putString("type", "state");
                                    data.putString("state", state);
                                    msg.setData(data);
                                    LocalTerminalAdapter.this.uiHandler.sendMessage(msg);
                                    return;
                                }
                            } catch (IOException readError) {
                                Message msg = Message.obtain();
                                Bundle data = new Bundle();
                                data.putString("type", "state");
                                if (TextUtils.isEmpty(readError.getMessage())) {
                                    state = "IO Error";
                                } else {
                                    state = readError.getMessage();
                                }
                                data.putString("state", state);
                                msg.setData(data);
                                LocalTerminalAdapter.this.uiHandler.sendMessage(msg);
                                return;
                            }
                        }
                    }
                }
            });
            return null;
        } catch (Exception e) {
            // Logs the pty file's existence, size and executable bit alongside the exception.
            File pty = new File(this.context.getDir("bin", Context.MODE_PRIVATE), "pty");
            com.crashlytics.android.Crashlytics.log("local adapter failed");
            com.crashlytics.android.Crashlytics.log("process = " + this.process);
            com.crashlytics.android.Crashlytics.log("pty exists -> " + pty.exists());
            com.crashlytics.android.Crashlytics.log("pty size -> " + pty.length());
            com.crashlytics.android.Crashlytics.log("pty executable -> " + pty.canExecute());
            com.crashlytics.android.Crashlytics.logException(e);
            String state;
            // An exception without a message is reported as "Error".
            if (TextUtils.isEmpty(e.getMessage())) {
                state = "Error";
            } else {
                state = e.getMessage();
            }
            bundle.putString("state", state);
            return bundle;
        }
    }
}
