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

/**
 * Runs a local shell through the bundled pty helper. getStateExtras extracts the binaries and
 * starts the process; onStart then opens the streams and starts the reader thread, so it must
 * follow a successful getStateExtras.
 */
public class LocalTerminalAdapter extends LooperSession {
    String shellCommand = "sh -p -";
    /**
     * Defaults until setSize. The size reaches the process only as PTY_ROWS and PTY_COLUMNS at
     * start, so later calls do not resize a running shell.
     */
    int rows = 24;
    int columns = 80;
    InputStream stdout;
    OutputStream stdin;
    Process process;
    Thread readerThread;
    Context context;

    LocalTerminalAdapter(Context context) {
        this.context = context;
    }

    @Override
    protected void onStart() {
        // The process's output stream is the shell's stdin; its input stream carries stdout with
        // stderr merged in.
        this.stdin = this.process.getOutputStream();
        this.stdout = this.process.getInputStream();
        this.readerThread.start();
    }

    @Override
    public void onDisconnect() {
        // Closing stdin lets the shell see end of input before the process is destroyed; close
        // failures are ignored.
        OutputStream outputStream = this.stdin;
        if (outputStream != null) {
            try {
                outputStream.flush();
                this.stdin.close();
            } catch (IOException e) {
            }
        }
        Process process = this.process;
        if (process != null) {
            process.destroy();
        }
    }

    @Override
    public void onData(String str) {
        OutputStream outputStream = this.stdin;
        if (outputStream == null) {
            return;
        }
        try {
            // getBytes uses the platform default charset. A failed write is reported as a state
            // message, not thrown.
            outputStream.write(str.getBytes());
            this.stdin.flush();
        } catch (IOException e) {
            Message obtain = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putString("type", "state");
            bundle.putString("state", ConnectionUtils.describeFailure(e));
            obtain.setData(bundle);
            this.uiHandler.sendMessage(obtain);
        }
    }

    @Override
    public void setSize(int rows, int columns) {
        this.rows = rows;
        this.columns = columns;
    }

    public void setShellCommand(CharSequence charSequence) {
        // Null or empty input falls back to "sh -p -".
        this.shellCommand = TextUtils.isEmpty(charSequence) ? "sh -p -" : charSequence.toString();
    }

    // Tries to start the process up to three times, one second apart.
    public Process startProcess(ProcessBuilder processBuilder) throws IOException {
        int attempt = 1;
        Process process = null;
        while (process == null) {
            try {
                process = processBuilder.start();
            } catch (IOException e) {
                // Failures of attempts one and two each wait one second, so a start that never
                // succeeds takes about two seconds before the third IOException is rethrown. An
                // interrupted sleep just retries early.
                int next = attempt + 1;
                if (attempt >= 3) {
                    com.crashlytics.android.Crashlytics.log(processBuilder.command().get(0) + " execution failed (3 tries)");
                    throw e;
                }
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e2) {
                }
                attempt = next;
            }
        }
        return process;
    }

    public void extractBusybox(File file) {
        String str;
        String str2;
        if (Build.VERSION.SDK_INT >= 21) {
            str2 = Build.SUPPORTED_ABIS[0];
        } else {
            str2 = Build.CPU_ABI;
        }
        // Only x86 and x86_64 ABIs get the i686 build; every other ABI gets the armv7l one.
        if (str2.contains("armeabi-v7a")) {
            str = "busybox-armv7l";
        } else {
            if (!str2.contains("x86_64") && !str2.contains("x86")) {
                str2.contains("armeabi");
                str = "busybox-armv7l";
            } else {
                str = "busybox-i686";
            }
        }
        AssetManager assets = this.context.getAssets();
        try {
            InputStream open = assets.open(str);
            OutputStream fileOutputStream = new FileOutputStream(new File(file, "busybox"));
            byte[] bArr = new byte[8192];
            while (true) {
                int read = open.read(bArr);
                if (read == -1) {
                    break;
                }
                fileOutputStream.write(bArr, 0, read);
            }
            fileOutputStream.flush();
            fileOutputStream.close();
            open.close();
            File file2 = new File(file, "busybox");
            file2.setExecutable(true);
            // Lets busybox create its applet symlinks in the same directory
            startProcess(new ProcessBuilder(file2.getAbsolutePath(), "--install", "-s", file.getAbsolutePath()));
        } catch (Exception e) {
            // Removes a partial or unusable binary so the existence check in getStateExtras
            // extracts it again next time.
            new File(file, "busybox").delete();
            com.crashlytics.android.Crashlytics.log("BusyBox extraction failed");
            com.crashlytics.android.Crashlytics.logException(e);
        }
    }

    public void extractPty(File file) throws IOException {
        String str;
        String str2;
        if (Build.VERSION.SDK_INT >= 21) {
            str2 = Build.SUPPORTED_ABIS[0];
        } else {
            str2 = Build.CPU_ABI;
        }
        // x86_64 is tested before x86, because the longer name contains the shorter one. Any other
        // ABI, plain armeabi and arm64-v8a included, gets the 32-bit armeabi-v7a helper.
        if (str2.contains("armeabi-v7a")) {
            str = "armeabi-v7a";
        } else if (str2.contains("x86_64")) {
            str = "x86_64";
        } else if (str2.contains("x86")) {
            str = "x86";
        } else {
            str = "armeabi-v7a";
        }
        // Asset and copy errors propagate to the caller.
        InputStream open = this.context.getAssets().open(str + "/pty");
        OutputStream fileOutputStream = new FileOutputStream(new File(file, "pty"));
        byte[] bArr = new byte[8192];
        while (true) {
            int read = open.read(bArr);
            if (read == -1) {
                break;
            } else {
                fileOutputStream.write(bArr, 0, read);
            }
        }
        fileOutputStream.flush();
        fileOutputStream.close();
        open.close();
        new File(file, "pty").setExecutable(true);
    }

    @Override
    public Bundle getStateExtras() {
        String str;
        // Returns null once the process has started. On any failure it returns a bundle whose
        // "state" holds the exception message, or "Error" when there is none.
        Bundle bundle = new Bundle();
        try {
            // Extracted binaries are dropped so the current ones get unpacked again
            if (AppSettings.versionCode > AppSettings.savedVersionCode) {
                for (File file : this.context.getDir("bin", 0).listFiles()) {
                    if (!file.isDirectory()) {
                        file.delete();
                    }
                }
            }
            File file2 = new File(this.context.getDir("bin", 0), "pty");
            if (!file2.exists()) {
                extractPty(this.context.getDir("bin", 0));
            }
            if (!new File(this.context.getDir("bin", 0), "busybox").exists()) {
                extractBusybox(this.context.getDir("bin", 0));
            }
            // The pty helper comes first, followed by the words of the shell command
            StringTokenizer stringTokenizer = new StringTokenizer(this.shellCommand);
            ArrayList arrayList = new ArrayList();
            String absolutePath = file2.getAbsolutePath();
            // With "sh -p -" the command becomes [<bin>/pty, sh, -p, -]. Tokens split on
            // whitespace only, so no single argument can contain a space.
            while (true) {
                arrayList.add(absolutePath);
                if (!stringTokenizer.hasMoreTokens()) {
                    break;
                }
                absolutePath = stringTokenizer.nextToken();
            }
            ProcessBuilder redirectErrorStream = new ProcessBuilder(arrayList).redirectErrorStream(true);
            redirectErrorStream.directory(this.context.getFilesDir());
            Map<String, String> environment = redirectErrorStream.environment();
            environment.put("TERM", "xterm");
            // The bin directory goes after any inherited PATH, so same-named system commands take
            // precedence over busybox applets; "/system/bin" becomes "/system/bin:" followed by
            // the bin path.
            if (environment.get("PATH") == null) {
                str = this.context.getDir("bin", 0).getAbsolutePath();
            } else {
                str = environment.get("PATH") + ":" + this.context.getDir("bin", 0).getAbsolutePath();
            }
            environment.put("PATH", str);
            // HOME and the working directory are both the app's files directory.
            environment.put("HOME", this.context.getFilesDir().getAbsolutePath());
            environment.put("PTY_ROWS", String.valueOf(this.rows));
            environment.put("PTY_COLUMNS", String.valueOf(this.columns));
            this.process = startProcess(redirectErrorStream);
            // Only created here; onStart starts it.
            this.readerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String str2 = "Finished";
                    byte[] bArr = new byte[1024];
                    while (!Thread.interrupted()) {
                        try {
                            // Throws while the process is still running
                            LocalTerminalAdapter.this.process.exitValue();
                            // Reached once the process has exited: Finished is reported and the
                            // loop ends without reading further output.
                            Message obtain = Message.obtain();
                            Bundle bundle2 = new Bundle();
                            bundle2.putString("type", "state");
                            bundle2.putString("state", "Finished");
                            obtain.setData(bundle2);
                            LocalTerminalAdapter.this.uiHandler.sendMessage(obtain);
                            return;
                        } catch (Exception e) {
                            try {
                                // Blocks until output arrives. Each chunk of up to 1024 bytes is
                                // decoded on its own with the default charset.
                                int read = LocalTerminalAdapter.this.stdout.read(bArr);
                                if (read != -1) {
                                    Message obtain2 = Message.obtain();
                                    Bundle bundle3 = new Bundle();
                                    bundle3.putString("type", "data");
                                    bundle3.putString("data", new String(bArr, 0, read));
                                    obtain2.setData(bundle3);
                                    LocalTerminalAdapter.this.uiHandler.sendMessage(obtain2);
                                } else {
                                    // End of stream also reports Finished.
                                    Message obtain3 = Message.obtain();
                                    Bundle bundle4 = new Bundle();
                                    bundle4.putString("type", "state");
                                    bundle4.putString("state", str2);
                                    obtain3.setData(bundle4);
                                    LocalTerminalAdapter.this.uiHandler.sendMessage(obtain3);
                                    return;
                                }
                            } catch (IOException e2) {
                                // A read error ends the loop, reporting its message or "IO Error".
                                Message obtain4 = Message.obtain();
                                Bundle bundle5 = new Bundle();
                                bundle5.putString("type", "state");
                                if (TextUtils.isEmpty(e2.getMessage())) {
                                    str2 = "IO Error";
                                } else {
                                    str2 = e2.getMessage();
                                }
                                bundle5.putString("state", str2);
                                obtain4.setData(bundle5);
                                LocalTerminalAdapter.this.uiHandler.sendMessage(obtain4);
                                return;
                            }
                        }
                    }
                }
            });
            return null;
        } catch (Exception e) {
            File file3 = new File(this.context.getDir("bin", 0), "pty");
            com.crashlytics.android.Crashlytics.log("local adapter failed");
            com.crashlytics.android.Crashlytics.log("process = " + this.process);
            com.crashlytics.android.Crashlytics.log("pty exists -> " + file3.exists());
            com.crashlytics.android.Crashlytics.log("pty size -> " + file3.length());
            com.crashlytics.android.Crashlytics.log("pty executable -> " + file3.canExecute());
            com.crashlytics.android.Crashlytics.logException(e);
            if (TextUtils.isEmpty(e.getMessage())) {
                str = "Error";
            } else {
                str = e.getMessage();
            }
            bundle.putString("state", str);
            return bundle;
        }
    }
}
