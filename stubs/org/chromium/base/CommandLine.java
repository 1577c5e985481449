// Stand-in for the engine's command line (the browser engine is not rebuilt here): the list of
// switches and arguments the browser is started with.
package org.chromium.base;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommandLine {
    private static CommandLine sInstance;
    private final List<String> mArgs = new ArrayList<String>();

    public static synchronized CommandLine getInstance() {
        if (sInstance == null) {
            sInstance = new CommandLine();
        }
        return sInstance;
    }

    public synchronized void appendSwitchesAndArguments(String[] args) {
        mArgs.addAll(Arrays.asList(args));
    }

    public synchronized boolean hasSwitch(String name) {
        for (String arg : mArgs) {
            if (arg.equals("--" + name) || arg.startsWith("--" + name + "=")) {
                return true;
            }
        }
        return false;
    }

    public synchronized String getNativeCommandLineString() {
        return TextUtils.join(" ", mArgs);
    }
}
