/*
 * Builds a plain-text diagnostic report in the app cache and opens a share chooser for it. export
 * allows only one run at a time through an atomic flag, then hands the work to a single background
 * thread. That thread first writes a header of device, build and setting values plus the redacted
 * automation event dump. It then appends log lines read through a root shell command, filtered,
 * redacted, capped by line count and bytes, and force-killed after a timeout. Each path ends in
 * finish, which runs on the main thread, clears the flag, and either shares the file through a
 * FileProvider URI or shows a failure toast.
 */
package com.renlero.icebridge.utils;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.renlero.icebridge.R;
import com.renlero.icebridge.automation.LinkAutomationDiagnostics;
import com.renlero.icebridge.automation.OnlineLinkRuleRepository;
import com.renlero.icebridge.databases.AppConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.litepal.LitePal;

public final class DiagnosticLogExporter {
    /**
     * Counts kept lines after filtering, not lines read.
     */
    private static final int MAX_LOG_LINES = 8000;
    private static final int MAX_LINE_LENGTH = 2000;
    /**
     * 4 × 1024 × 1024 = 4,194,304 bytes of UTF-8 output, counted per sanitized line including its
     * newline.
     */
    private static final int MAX_OUTPUT_BYTES = 4 * 1024 * 1024;
    /**
     * Must match the authority of the app's declared FileProvider, or getUriForFile throws and the
     * share ends with the failure toast.
     */
    private static final String AUTHORITY = "io.github.exampledev.icebridge.fileprovider";
    /**
     * After 12 s the scheduled task force-kills the root process, which closes its output and ends
     * the read loop.
     */
    private static final long ROOT_TIMEOUT_MILLIS = 12_000L;
    private static final ScheduledExecutorService TIMEOUT_EXECUTOR = Executors.newSingleThreadScheduledExecutor();
    /**
     * tail keeps at most 4000 lines per log file. [ -f ] skips globs that matched nothing, and as
     * an if it leaves the exit status 0. Each file is preceded by a ===path=== header line.
     */
    private static final String LSPOSED_LOG_COMMAND =
            "for f in /data/adb/lspd/log/verbose_*.log /data/adb/lspd/log/modules_*.log; "
                    + "do if [ -f \"$f\" ]; then echo ===$f===; tail -n 4000 \"$f\"; fi; done";
    /**
     * A single worker thread, so export work never runs on the caller's thread.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Set by export and cleared only in finish. Each path through createExport calls finish, so
     * the flag is released once a run ends.
     */
    private static final AtomicBoolean EXPORTING = new AtomicBoolean();

    private DiagnosticLogExporter() {
    }

    /**
     * A second call while an export is running only shows a toast. The application context is
     * captured so the background work and the later startActivity do not hold the calling
     * activity.
     */
    public static void export(Context context) {
        if (!EXPORTING.compareAndSet(false, true)) {
            Toast.makeText(context, R.string.toast_export_diagnostic_logs_running, Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(context, R.string.toast_export_diagnostic_logs_starting, Toast.LENGTH_SHORT).show();
        Context app = context.getApplicationContext();
        EXECUTOR.execute(() -> createExport(app));
    }

    private static void createExport(Context context) {
        File output = null;
        try {
            // Lives under the cache directory, which the FileProvider's configured paths must
            // cover for sharing to work.
            File directory = new File(context.getCacheDir(), "diagnostic-logs");
            if (!directory.exists() && !directory.mkdirs()) {
                throw new IllegalStateException("cannot create cache directory");
            }

            // Local time to the second; putting it in the file name keeps successive exports in
            // separate files.
            String timestamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
                    .format(new Date());
            output = new File(directory, "icebridge-diagnostic-" + timestamp + ".txt");
            writeBaseLog(output, context);
            appendLsposedLogs(context, output);
        } catch (Throwable throwable) {
            Log.e("IceBridge", "diagnostic export failed", throwable);
            // If the header write failed partway, the file exists, so an export-<exception> status
            // line is appended and whatever was written is still shared.
            if (output != null && output.exists()) {
                appendRootStatus(output, "export-" + throwable.getClass().getSimpleName());
                finish(context, output);
            } else {
                finish(context, null);
            }
        }
    }

    private static void writeBaseLog(File output, Context context) throws Exception {
        // Opened without append, so a file with the same name is replaced; later steps reopen it
        // in append mode.
        try (FileOutputStream stream = new FileOutputStream(output)) {
            append(stream, "Ice Bridge diagnostic log\n");
            append(stream, "exportedAt=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    .format(new Date()) + "\n");
            append(stream, "appVersion=" + version(context) + "\n");
            append(stream, "sdk=" + Build.VERSION.SDK_INT + "\n");
            append(stream, "release=" + Build.VERSION.RELEASE + "\n");
            append(stream, "device=" + Build.MANUFACTURER + " " + Build.MODEL + "\n");
            append(stream, "build=" + Build.DISPLAY + "\n");
            // A value of 1 prints root; any other value, including the default 0 when the key is
            // unset, prints the other mode label.
            int workMode = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                    .getInt("work_mode", 0);
            append(stream, "workMode=" + (workMode == 1 ? "root" : "icebox") + "\n");
            // Each flag is read with its own default, so an unset key prints that default; only
            // the database-backed systemServerConfig values show unset.
            append(stream, "automaticLinkBridgeEnabled=" +
                    context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
                            .getBoolean("xhs_resolve_recovery", false) + "\n");
            append(stream, "automaticOpenLinksEnabled=" +
                    context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
                            .getBoolean("auto_open_links", false) + "\n");
            append(stream, "systemServerConfig=" + describeSystemServerConfig() + "\n");
            append(stream, "nativeLinkCapture=" +
                    context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
                            .getBoolean("native_link_capture", false) + "\n");
            append(stream, "paymentSdkBridge=" +
                    context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
                            .getBoolean("payment_sdk_bridge", true) + "\n");
            append(stream, "onlyFrozenLinkTargets=" +
                    context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
                            .getBoolean("only_frozen_link_targets", true) + "\n");
            append(stream, "browserFallback=" +
                    context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
                            .getBoolean("link_browser_fallback", true) + "\n");
            append(stream, "clipboardAutoOpen=" +
                    context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
                            .getBoolean("clipboard_auto_open", false) + "\n");
            append(stream, "onlineRules=" +
                    OnlineLinkRuleRepository.diagnosticSummary(context) + "\n");
            append(stream, "debugLogging=" +
                    context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
                            .getBoolean("module_debug_logging", false) + "\n");

            append(stream, "\n--- URL automation events (URLs redacted) ---\n");
            String automationEvents = LinkAutomationDiagnostics.dump(context);
            // An empty dump prints a placeholder so the section is never blank.
            append(stream, automationEvents.isEmpty() ? "[no events]\n" : automationEvents + "\n");

            append(stream, "\n");
        }
    }

    private static void appendLsposedLogs(Context context, File output) {
        StringBuilder logLines = new StringBuilder();
        Process process = null;
        try {
            // stderr is merged into stdout, so shell error messages pass through the same filter.
            // A missing su binary makes start throw, which is reported as
            // root-command-IOException.
            process = new ProcessBuilder("su", "-c", LSPOSED_LOG_COMMAND)
                    .redirectErrorStream(true)
                    .start();
            Process rootProcess = process;
            // Guards against a hung or slow command; destroyForcibly closes the output, which ends
            // the read loop below.
            Future<?> timeout = TIMEOUT_EXECUTOR.schedule(() -> {
                if (rootProcess.isAlive()) rootProcess.destroyForcibly();
            }, ROOT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);

            int lines = 0;
            int bytes = 0;
            // Set when a limit ends the reading: the command may then die writing to the closed
            // stream, and the lines read are kept whatever its exit code.
            boolean capped = false;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // The line cap is checked before each read, so at most MAX_LOG_LINES lines are
                // kept; lines rejected by the filter do not count.
                while (lines < MAX_LOG_LINES && (line = reader.readLine()) != null) {
                    if (!isRelevantLsposedLine(line)) continue;
                    byte[] lineBytes = (sanitize(line) + "\n").getBytes(StandardCharsets.UTF_8);
                    // Example: with 4,194,000 bytes kept, a 400-byte line would bring the total to
                    // 4,194,400, over 4,194,304, so that line is dropped and reading stops with
                    // capped set.
                    if (bytes + lineBytes.length > MAX_OUTPUT_BYTES) {
                        capped = true;
                        break;
                    }
                    logLines.append(sanitize(line)).append('\n');
                    bytes += lineBytes.length;
                    lines++;
                }
                // Reaching the line cap also counts as capped, since the command may still be
                // writing when the reader closes.
                capped |= lines >= MAX_LOG_LINES;
            }

            // Waits only after the stream has been drained or closed, so the process cannot block
            // on a full pipe while this thread waits.
            int exitCode = process.waitFor();
            // If the kill has already run, cancel has no effect; otherwise it removes the pending
            // kill for the finished process.
            timeout.cancel(false);
            // On a normal or capped end the collected lines are written; any other exit discards
            // them and records only a status. The code reads exit 137 as the timeout task's forced
            // kill.
            if (exitCode == 0 || capped) {
                appendRootLogs(output, logLines);
            } else {
                appendRootStatus(output, exitCode == 137 ? "root-timeout" : "root-command-exit-" + exitCode);
            }
        } catch (Throwable throwable) {
            // Kills the process if it is still running when an exception escaped, for example from
            // an interrupted waitFor.
            if (process != null && process.isAlive()) process.destroyForcibly();
            appendRootStatus(output, "root-command-" + throwable.getClass().getSimpleName());
        }
        // Reached on success and on failure alike, so the report is shared whenever the header
        // step completed.
        finish(context, output);
    }

    private static void appendRootLogs(File output, StringBuilder logLines) {
        // Append mode keeps the header written by writeBaseLog.
        try (FileOutputStream stream = new FileOutputStream(output, true)) {
            append(stream, "\n--- LSPosed Ice Bridge logs (root) ---\n");
            // Empty when the command succeeded but no line passed the filter, for example when no
            // log files existed and the loop printed nothing.
            if (logLines.length() == 0) {
                append(stream, "[no matching LSPosed Ice Bridge log lines found]\n");
            } else {
                append(stream, logLines.toString());
            }
        } catch (Exception ignored) {
            // Ignored so the export can still be shared.
        }
    }

    private static void appendRootStatus(File output, String status) {
        try (FileOutputStream stream = new FileOutputStream(output, true)) {
            // Status lines carry only the time of day and use the root= prefix, including
            // export-stage failures reported by createExport.
            append(stream, "[" + new SimpleDateFormat("HH:mm:ss", Locale.US)
                    .format(new Date()) + "] root=" + status + "\n");
        } catch (Exception ignored) {
            // Ignored so the export can still be shared.
        }
    }

    /**
     * Posted to the main thread because it shows toasts and starts an activity. The flag is
     * cleared first, so a new export is possible even if sharing fails.
     */
    private static void finish(Context context, File output) {
        MAIN_HANDLER.post(() -> {
            EXPORTING.set(false);
            if (output == null) {
                Log.e("IceBridge", "diagnostic export failed: no output file");
                Toast.makeText(context, context.getString(R.string.toast_export_diagnostic_logs_failed),
                        Toast.LENGTH_LONG).show();
                return;
            }
            try {
                // Throws if the file lies outside the provider's configured paths or the authority
                // does not match; the catch below then shows the failure toast.
                Uri uri = FileProvider.getUriForFile(context, AUTHORITY, output);
                Intent share = new Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // A read grant on an intent applies to the URIs in its ClipData, and createChooser
                // carries that grant on to the app the user picks.
                share.setClipData(ClipData.newRawUri("Ice Bridge diagnostic log", uri));
                Log.i("IceBridge", "diagnostic export share: " + uri);
                Intent chooser = Intent.createChooser(share,
                        context.getString(R.string.title_export_diagnostic_logs));
                // Needed because the context is the application context, not an activity.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(chooser);
            } catch (Throwable throwable) {
                Log.e("IceBridge", "diagnostic export share failed: "
                        + throwable.getClass().getSimpleName(), throwable);
                Toast.makeText(context, context.getString(R.string.toast_export_diagnostic_logs_failed),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Runs the command and writes filtered, sanitized lines straight into the open stream under
     * the same line and byte caps. Hitting the byte cap writes a truncation marker, while hitting
     * the line cap ends without one. destroy in the finally block ends the process however reading
     * stopped.
     */
    private static void appendLogs(FileOutputStream stream, String[] command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            int lines = 0;
            int bytes = 0;
            while (lines < MAX_LOG_LINES && (line = reader.readLine()) != null) {
                if (!isRelevant(line)) continue;
                byte[] lineBytes = (sanitize(line) + "\n").getBytes(StandardCharsets.UTF_8);
                if (bytes + lineBytes.length > MAX_OUTPUT_BYTES) {
                    append(stream, "[log output truncated]\n");
                    return;
                }
                stream.write(lineBytes);
                bytes += lineBytes.length;
                lines++;
            }
        } finally {
            process.destroy();
        }
    }

    /**
     * A case-insensitive substring match against a fixed keyword list.
     */
    private static boolean isRelevant(String line) {
        String lower = line.toLowerCase(Locale.US);
        return lower.contains("icebridge")
                || lower.contains("configprovider")
                || lower.contains("resolve recovery")
                || lower.contains("activitystarterimpl")
                || lower.contains("activitytaskmanager")
                || lower.contains("activitymanager")
                || lower.contains("packagemanager")
                || lower.contains("start_class_not_found")
                || lower.contains("ainfo is null");
    }

    private static boolean isRelevantLsposedLine(String line) {
        String lower = line.toLowerCase(Locale.US);
        // Matches the header lines the shell loop prints before each file, case-sensitively, so
        // every file's header is kept even when none of its lines match; the other checks are
        // case-insensitive.
        return line.startsWith("===/data/adb/lspd/log/")
                || lower.contains("com.renlero.icebridge")
                || lower.contains("io.github.exampledev.icebridge")
                || lower.contains("icebridge")
                || lower.contains("resolve recovery")
                || lower.contains("package-state capability");
    }

    private static String sanitize(String line) {
        String sanitized = line.replaceAll("(?i)(https?://)[^\\s]+", "$1[redacted]");
        return sanitized.length() > MAX_LINE_LENGTH
                ? sanitized.substring(0, MAX_LINE_LENGTH) + " [truncated]"
                : sanitized;
    }

    /**
     * Reads the values from the app's LitePal database rather than shared preferences. Any failure
     * yields unavailable:<exception class>, so the header line is still written.
     */
    private static String describeSystemServerConfig() {
        try {
            return "bridge=" + configValue("xhs_resolve_recovery")
                    + ",autoOpen=" + configValue("auto_open_links")
                    + ",nativeCapture=" + configValue("native_link_capture")
                    + ",payment=" + configValue("payment_sdk_bridge");
        } catch (Throwable throwable) {
            return "unavailable:" + throwable.getClass().getSimpleName();
        }
    }

    private static String configValue(String key) {
        // The first row with the key is used; when no row exists, unset is printed.
        AppConfig config = LitePal.where("key = ?", key).findFirst(AppConfig.class);
        return config == null ? "unset" : config.getValue();
    }

    /**
     * FileOutputStream is unbuffered, so each call writes to the file directly.
     */
    private static void append(FileOutputStream stream, String value) throws Exception {
        stream.write(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns versionName followed by versionCode in parentheses; any lookup failure returns
     * unknown.
     */
    private static String version(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName + " (" + packageInfo.versionCode + ")";
        } catch (Exception exception) {
            return "unknown";
        }
    }
}
