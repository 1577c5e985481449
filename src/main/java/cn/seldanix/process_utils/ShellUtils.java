package cn.seldanix.process_utils;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shell probes used before a silent install. Each runs a real command and gives false when the
 * command is missing, fails or does not finish in time, so they are quick enough for the main thread.
 */
public class ShellUtils {
    private static final String TAG = "ShellUtils";

    /** How long a probe may run before it counts as failed. */
    private static final long PROBE_TIMEOUT_MS = 1500;

    /** Global setting ADB_ENABLED of the running application, false when it cannot be read. */
    public static boolean isAdbEnabled() {
        Context context = currentApplication();
        if (context == null) {
            return false;
        }
        // Any positive value counts as enabled. 0 is also the fallback when the setting is absent.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) > 0;
    }

    /** Starts adbd (listening on TCP port 5555) as root. */
    public static boolean startAdbService() {
        // The three commands run in one su shell. The result is the exit code of the last one,
        // start adbd.
        return run(PROBE_TIMEOUT_MS, "su", "-c",
                "setprop service.adb.tcp.port 5555; stop adbd; start adbd") != null;
    }

    /** Runs cmd through "su -c"; true when it exits with 0. */
    public static boolean checkRootPermission(String cmd) {
        return run(PROBE_TIMEOUT_MS, "su", "-c", cmd) != null;
    }

    /** True when the adbd service is running. */
    public static boolean isAdbOnline() {
        String state = run(PROBE_TIMEOUT_MS, "getprop", "init.svc.adbd");
        // trim drops the line end that comes after the printed value.
        return state != null && state.trim().equals("running");
    }

    /**
     * Runs a command and gives its output (stdout and stderr), or null when it cannot start, exits
     * with a non-zero code or is still running after timeout_ms (it is then destroyed).
     */
    static String run(long timeout_ms, String... command) {
        final Process process;
        try {
            // stderr is merged into stdout so that one reader drains both streams.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (IOException e) {
            Log.w(TAG, "run(): cannot start " + command[0]);
            return null;
        }
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The reader runs on its own thread so the pipe keeps draining while the loop below polls
        // for the exit.
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream in = process.getInputStream();
                byte[] buffer = new byte[1024];
                int n;
                try {
                    while ((n = in.read(buffer)) > 0) {
                        // output is read by the calling thread after the join, so every write
                        // holds its lock.
                        synchronized (output) {
                            output.write(buffer, 0, n);
                        }
                    }
                } catch (IOException e) {
                }
            }
        });
        // A daemon thread, so a reader still blocked after the join times out does not keep the
        // process alive.
        reader.setDaemon(true);
        reader.start();
        try {
            // Closing stdin ends the command's input at once, so a command that reads input does
            // not wait until the timeout.
            process.getOutputStream().close();
        } catch (IOException e) {
        }
        // Polls exitValue() because Process.waitFor(timeout) needs API 26.
        long deadline = System.currentTimeMillis() + timeout_ms;
        int exit_value;
        while (true) {
            try {
                exit_value = process.exitValue();
                break;
            } catch (IllegalThreadStateException e) {
                // still running
            }
            if (System.currentTimeMillis() > deadline) {
                Log.w(TAG, "run(): " + command[0] + " timed out");
                process.destroy();
                return null;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The child is stopped and the interrupt flag is restored for the caller.
                process.destroy();
                Thread.currentThread().interrupt();
                return null;
            }
        }
        try {
            // Waits at most 200 ms for the last output. Anything read after that is not in the
            // result.
            reader.join(200);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (exit_value != 0) {
            return null;
        }
        synchronized (output) {
            return output.toString();
        }
    }

    // There is no Context parameter, so the setting is read through the running application.
    private static Context currentApplication() {
        try {
            // ActivityThread.currentApplication is reached by reflection. Any failure of that
            // lookup gives null.
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            Log.w(TAG, "currentApplication(): not available");
            return null;
        }
    }
}
