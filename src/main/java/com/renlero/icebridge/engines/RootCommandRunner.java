/*
 * Runs package-manager and activity-manager commands as root by passing them to "su -c", then
 * hands each Result to a callback. The public entry points validate package names, web URLs and
 * user ids before building a command line; invalid input produces a failed Result without starting
 * any process. Commands run one at a time on a static single-thread executor. There,
 * executeBlocking polls the process until it exits or 10 seconds pass, while a second thread
 * collects its merged output. refreshStatus derives the shared status field from the output of "id
 * -u".
 */
package com.renlero.icebridge.engines;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs validated shell commands through {@code su} and reports the result on the main thread.
 */
public final class RootCommandRunner {
    /**
     * A command still running after 10,000 ms is killed and reported as timed out.
     */
    private static final long COMMAND_TIMEOUT_MILLIS = 10000L;
    /**
     * Output beyond 16,384 characters is not kept.
     */
    private static final int MAX_OUTPUT_LENGTH = 16384;
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Created lazily by getMainHandler and then reused.
     */
    private static volatile Handler mainHandler;

    /**
     * Written only by refreshStatus; it stays UNKNOWN until the first check completes.
     */
    private static volatile Status status = Status.UNKNOWN;

    public enum Status {
        UNKNOWN,
        NOT_AVAILABLE,
        NEED_PERMISSION,
        WORKING
    }

    public interface Callback {
        void onComplete(Result result);
    }

    public static final class Result {
        private final boolean started;
        private final boolean timedOut;
        private final int exitCode;
        private final boolean root;
        private final String output;

        private Result(boolean started, boolean timedOut, int exitCode, boolean root,
                       String output) {
            this.started = started;
            this.timedOut = timedOut;
            this.exitCode = exitCode;
            this.root = root;
            this.output = output;
        }

        /**
         * A Result counts as successful only when su started, did not time out and the command
         * exited with 0.
         */
        public boolean isSuccessful() {
            return started && !timedOut && exitCode == 0;
        }

        public boolean isRoot() {
            return root;
        }

    }

    private RootCommandRunner() {
    }

    public static Status getStatus() {
        return status;
    }

    public static void refreshStatus(Callback callback) {
        executeCommand("id -u", result -> {
            // started is false when su could not be launched at all, which maps to NOT_AVAILABLE.
            // A started command that failed or did not print a root uid maps to NEED_PERMISSION.
            if (!result.started) {
                status = Status.NOT_AVAILABLE;
            } else if (result.isSuccessful() && result.isRoot()) {
                status = Status.WORKING;
            } else {
                status = Status.NEED_PERMISSION;
            }
            if (callback != null) {
                callback.onComplete(result);
            }
        });
    }

    static boolean isValidPackageName(String packageName) {
        // Needs at least two dot-separated segments of letters, digits or underscores:
        // "com.example" passes, while "example" and "com..example" fail.
        return packageName != null && packageName
                .matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+");
    }

    static boolean isValidWebUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        return isValidWebUrl(uri.toString());
    }

    static boolean isValidWebUrl(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        int schemeEnd = url.indexOf("://");
        if (schemeEnd <= 0) {
            return false;
        }
        String scheme = url.substring(0, schemeEnd);
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return false;
        }
        int authorityStart = schemeEnd + 3;
        int authorityEnd = url.indexOf('/', authorityStart);
        if (authorityEnd < 0) {
            authorityEnd = url.indexOf('?', authorityStart);
        }
        if (authorityEnd < 0) {
            authorityEnd = url.indexOf('#', authorityStart);
        }
        if (authorityEnd < 0) {
            authorityEnd = url.length();
        }
        String authority = url.substring(authorityStart, authorityEnd);
        // Within the authority this rejects an empty value, a leading port colon, user info and
        // spaces. Anywhere in the URL it rejects quotes, command separators, substitution
        // characters and line breaks.
        return !authority.isEmpty()
                && !authority.startsWith(":")
                && authority.indexOf('@') < 0
                && authority.indexOf(' ') < 0
                && url.indexOf('\'') < 0
                && url.indexOf('"') < 0
                && url.indexOf(';') < 0
                && url.indexOf('|') < 0
                && url.indexOf('&') < 0
                && url.indexOf('$') < 0
                && url.indexOf('`') < 0
                && url.indexOf('\r') < 0
                && url.indexOf('\n') < 0;
    }

    static boolean isValidUserId(int userId) {
        // Accepts 0 to 999 inclusive; negative ids are refused.
        return userId >= 0 && userId <= 999;
    }

    private static String shellQuote(String value) {
        // Wraps the value in single quotes so the shell treats it as one word. Both callers
        // validate first, so neither a checked URL nor a package name contains a single quote.
        return "'" + value.replace("'", "'\\\"'\\\"'") + "'";
    }

    private static void destroyProcess(Process process) {
        // destroyForcibly kills the su process without waiting for it to exit.
        process.destroyForcibly();
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
            // Closing a drained process stream cannot be repaired here.
        }
    }

    public static void setPackageEnabled(String packageName, boolean enabled, Callback callback) {
        if (!isValidPackageName(packageName)) {
            completeFailure(callback);
            return;
        }
        // "&&" makes unhide run only if enable succeeded, and the exit code comes from the last
        // command that ran. The package name goes in unquoted; isValidPackageName above has
        // already limited it to letters, digits, underscores and dots.
        executeCommand(enabled
                ? "pm enable " + packageName + " && pm unhide " + packageName
                : "pm disable-user " + packageName, callback);
    }

    public static void startViewAsUser(Uri uri, String packageName, int userId, Callback callback) {
        if (!isValidWebUri(uri) || !isValidPackageName(packageName) || !isValidUserId(userId)) {
            completeFailure(callback);
            return;
        }
        // The URL and package are validated above and single-quoted on the command line.
        executeCommand("am start --user " + userId + " -a android.intent.action.VIEW -d "
                + shellQuote(uri.toString()) + " -p " + shellQuote(packageName), callback);
    }

    private static void executeCommand(String command, Callback callback) {
        // With no callback the command is not run at all, so passing null to setPackageEnabled or
        // startViewAsUser does nothing.
        if (callback == null) {
            return;
        }
        // Any RuntimeException from the launch or the wait is reported as a Result that never
        // started.
        EXECUTOR.execute(() -> {
            Result result;
            try {
                result = executeBlocking(command);
            } catch (RuntimeException e) {
                result = new Result(false, false, -1, false, "");
            }
            Handler handler = getMainHandler();
            // When there is no main looper, the callback runs directly on the executor thread.
            if (handler != null) {
                Result finalResult = result;
                handler.post(() -> callback.onComplete(finalResult));
            } else {
                callback.onComplete(result);
            }
        });
    }

    private static Handler getMainHandler() {
        if (mainHandler != null) {
            return mainHandler;
        }
        Looper looper = Looper.getMainLooper();
        if (looper == null) {
            return null;
        }
        mainHandler = new Handler(looper);
        return mainHandler;
    }

    private static Result executeBlocking(String command) {
        Process process = null;
        StringBuilder output = new StringBuilder();
        try {
            // Standard error is merged into standard output, so one reader thread sees both and
            // the error stream needs no separate draining.
            process = new ProcessBuilder("su", "-c", command).redirectErrorStream(true).start();
            Process activeProcess = process;
            // Reading on a separate thread keeps the process from stalling on a full output pipe
            // while this thread waits for it to exit.
            Thread outputReader = new Thread(() -> readOutput(activeProcess, output),
                    "IceBridge-root-output");
            outputReader.start();

            long deadline = SystemClock.elapsedRealtime() + COMMAND_TIMEOUT_MILLIS;
            // Polls every 50 ms, because exitValue throws IllegalThreadStateException while the
            // process is still running.
            while (true) {
                try {
                    int exitCode = process.exitValue();
                    // The reader is given up to one second to drain the remaining output before it
                    // is read.
                    joinOutputReader(outputReader);
                    String commandOutput = output.toString();
                    return new Result(true, false, exitCode, isRootOutput(commandOutput),
                            commandOutput);
                } catch (IllegalThreadStateException stillRunning) {
                    if (SystemClock.elapsedRealtime() >= deadline) {
                        destroyProcess(process);
                        joinOutputReader(outputReader);
                        return new Result(true, true, -1, false, output.toString());
                    }
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException interrupted) {
                        // Restores the interrupt flag so the executor can see it, then kills the
                        // process and reports it like a timeout.
                        Thread.currentThread().interrupt();
                        destroyProcess(process);
                        joinOutputReader(outputReader);
                        return new Result(true, true, -1, false, output.toString());
                    }
                }
            }
        } catch (IOException | SecurityException e) {
            // A failure to start su, including a failed security check, becomes a not-started
            // Result.
            return new Result(false, false, -1, false, output.toString());
        } finally {
            // Closing the streams on every path releases the process's pipes, even after a timeout
            // or a kill.
            if (process != null) {
                closeQuietly(process.getInputStream());
                closeQuietly(process.getErrorStream());
                closeQuietly(process.getOutputStream());
            }
        }
    }

    private static void readOutput(Process process, StringBuilder output) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                process.getInputStream(), StandardCharsets.UTF_8))) {
            char[] buffer = new char[1024];
            while (true) {
                int read = reader.read(buffer);
                // Stops at end of stream or once the limit is reached. The min below trims the
                // last chunk: with 16,000 characters stored and 1,024 read, only 384 are appended.
                if (read == -1 || output.length() >= MAX_OUTPUT_LENGTH) {
                    break;
                }
                output.append(buffer, 0, Math.min(read, MAX_OUTPUT_LENGTH - output.length()));
            }
        } catch (IOException ignored) {
            // A stream failure is represented by the process result below.
        }
    }

    private static void joinOutputReader(Thread outputReader) {
        if (outputReader == null) {
            return;
        }
        try {
            outputReader.join(1000L);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private static boolean isRootOutput(String output) {
        if (output == null) {
            return false;
        }
        String normalized = output.trim();
        // "id -u" prints just the uid, so trimmed output "0" means root; the uid=0 match covers
        // output in the longer "id" form.
        return "0".equals(normalized) || containsRootUid(normalized);
    }

    static boolean containsRootUid(String output) {
        // The word boundary and the trailing non-digit check make "uid=0(root)" match, while
        // "uid=01" and "euid=0" do not.
        return output != null && output.matches("(?s).*\\buid=0(?:\\D|$).*");
    }

    private static void completeFailure(Callback callback) {
        if (callback == null) {
            return;
        }
        // Failures are delivered the same way as command results, so callers handle both through
        // one path.
        Handler handler = getMainHandler();
        if (handler != null) {
            handler.post(() -> callback.onComplete(new Result(false, false, -1, false, "")));
        } else {
            callback.onComplete(new Result(false, false, -1, false, ""));
        }
    }
}
