/*
 * Downloads host-to-package link rules from two fixed sources, filters them, merges them into a
 * checksummed SharedPreferences cache and returns them to readers. A refresh runs on one
 * background thread. It lists rule files from an index, fetches each one within byte limits and
 * keeps only the package and hosts that pass the patterns. It then merges them with the existing
 * cache and commits the result together with a SHA-256 and a backup of the previous valid bundle.
 * Only one refresh runs at a time, and callers who arrive meanwhile get the same Result on the
 * main thread. Readers go through readStoredRules, which prefers the primary cache and falls back
 * to the backup.
 */
package com.renlero.icebridge.automation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Optional weekly refresh of host-to-package link rules from a pinned public repository.
 *
 * <p>Only the rule type, package and trigger hosts are read from downloaded rule files.
 */
public final class OnlineLinkRuleRepository {
    /**
     * Preference key for the on/off switch; it defaults to false, so maybeRefreshAsync downloads
     * nothing until setEnabled(context, true) has been called.
     */
    public static final String KEY_ENABLED = "online_link_rule_updates";
    /**
     * Fixed revision inserted into both sources' index and raw URLs, so a listing and the files it
     * names refer to the same snapshot.
     */
    private static final String RULE_SOURCE_REVISION = "c343298036121b3841e7d16024e68317ba63c541";
    /** Prefix of every source URL; the system property points the sources at another server. */
    private static final String RULES_BASE = System.getProperty("icebridge.online_rules_base", "https://");

    /**
     * Every key below lives in this one private preferences file, which prefs opens through the
     * application context.
     */
    private static final String PREFS = "preferences";
    /**
     * The primary cache is a JSON array of {"host","packages"} objects, and the next key holds the
     * lowercase hex SHA-256 of that exact string.
     */
    private static final String KEY_RULES = "online_link_rule_hosts";
    private static final String KEY_RULES_CHECKSUM = "online_link_rule_hosts_sha256";
    /**
     * Copy of the previous primary cache, written only when that cache was valid at save time,
     * with its own checksum under the next key.
     */
    private static final String KEY_RULES_BACKUP = "online_link_rule_hosts_backup";
    private static final String KEY_RULES_BACKUP_CHECKSUM = "online_link_rule_hosts_backup_sha256";
    /**
     * Epoch millis of the last successful refresh; 0 means never, and failures never write it.
     */
    private static final String KEY_UPDATED_AT = "online_link_rule_updated_at";
    /**
     * The status message is written after every refresh attempt, while the source name is written
     * only on success.
     */
    private static final String KEY_LAST_STATUS = "online_link_rule_last_status";
    private static final String KEY_LAST_SOURCE = "online_link_rule_last_source";
    /**
     * 7 days = 604,800,000 ms between automatic refreshes.
     */
    private static final long UPDATE_INTERVAL_MILLIS = TimeUnit.DAYS.toMillis(7);
    /**
     * Host cap applied while downloading, merging, reading the cache and parsing entries, so no
     * stage can grow the map past 96 hosts.
     */
    private static final int MAX_HOSTS = 96;
    /**
     * Applied after sorting, so at most the first 64 rule paths in lexical order are fetched.
     */
    private static final int MAX_RULE_FILES = 64;
    /**
     * Byte limits enforced by readUtf8Bounded: 524,288 for an index, 8,192 for each rule file.
     */
    private static final int MAX_INDEX_BYTES = 512 * 1024;
    private static final int MAX_RULE_FILE_BYTES = 8 * 1024;

    /**
     * Tried in order; the second source is used only when the first throws an IOException. Each
     * source pairs an index URL with a raw-file base, and TreeFormat picks the index parser.
     */
    private static final RuleSource[] SOURCES = {
            new RuleSource("GitHub",
                    RULES_BASE + "api.github.com/repos/example-owner/shortx-Fluid_Cloud/git/trees/"
                            + RULE_SOURCE_REVISION + "?recursive=1",
                    RULES_BASE + "raw.githubusercontent.com/example-owner/shortx-Fluid_Cloud/"
                            + RULE_SOURCE_REVISION + "/",
                    RuleSource.TreeFormat.GITHUB),
            new RuleSource("jsDelivr",
                    RULES_BASE + "data.jsdelivr.com/v1/package/gh/example-owner/shortx-Fluid_Cloud@"
                            + RULE_SOURCE_REVISION,
                    RULES_BASE + "cdn.jsdelivr.net/gh/example-owner/shortx-Fluid_Cloud@"
                            + RULE_SOURCE_REVISION + "/",
                    RuleSource.TreeFormat.JSDELIVR)
    };
    /**
     * Two or more dot-separated segments of letters, digits or underscores: "com.example.app"
     * matches, while "app" and "com.my-app" do not.
     */
    private static final Pattern PACKAGE_PATTERN =
            Pattern.compile("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+");
    /**
     * Two or more lowercase labels, each starting and ending with a letter or digit.
     * "m.example.com" matches, while "localhost", "-a.com" and "A.com" do not, so input must be
     * lowercased first.
     */
    private static final Pattern HOST_PATTERN = Pattern.compile(
            "[a-z0-9](?:[a-z0-9-]*[a-z0-9])?(?:\\.[a-z0-9](?:[a-z0-9-]*[a-z0-9])?)+");

    /**
     * A single thread, so two refresh tasks can never run at once even if the flag were bypassed.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(
            task -> new Thread(task, "IceBridge-online-rules"));
    /**
     * Read and written only under CALLBACK_LOCK together with WAITING_CALLBACKS, so a callback
     * cannot be queued after the list has been drained for the current refresh.
     */
    private static final AtomicBoolean REFRESH_IN_FLIGHT = new AtomicBoolean();
    private static final List<Callback> WAITING_CALLBACKS = new ArrayList<>();
    private static final Object CALLBACK_LOCK = new Object();
    /**
     * Connect 12 s, read 15 s and 45 s for a whole call; one client is reused for every index and
     * rule fetch.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .callTimeout(45, TimeUnit.SECONDS)
            .build();

    /**
     * Only static members; never instantiated.
     */
    private OnlineLinkRuleRepository() {
    }

    /**
     * Starts a refresh with no callback only when enabled and at least 7 days have passed. Because
     * lastUpdatedAt is 0 before any success, the first enabled call always refreshes, and after a
     * failure every call retries. For example, a refresh 8 days ago gives an elapsed time of 8
     * days, which is 7 days or more, so it refreshes.
     */
    public static void maybeRefreshAsync(Context context) {
        Context app = app(context);
        if (app == null || !isEnabled(app)) {
            return;
        }
        if (System.currentTimeMillis() - lastUpdatedAt(app) >= UPDATE_INTERVAL_MILLIS) {
            refreshAsync(app, null);
        }
    }

    /**
     * Does not check isEnabled, so a manual refresh works while automatic updates are off. The
     * callback may be null, and every outcome, including a missing context, is delivered on the
     * main thread.
     */
    public static void refreshAsync(Context context, Callback callback) {
        Context app = app(context);
        if (app == null) {
            dispatch(callback, Result.failure("应用上下文不可用"));
            return;
        }
        // The check and the set happen under one lock, so two callers cannot both see false and
        // start two downloads.
        synchronized (CALLBACK_LOCK) {
            if (REFRESH_IN_FLIGHT.get()) {
                if (callback != null) {
                    // Callers arriving during a refresh get the result of the one in flight.
                    WAITING_CALLBACKS.add(callback);
                }
                return;
            }
            REFRESH_IN_FLIGHT.set(true);
        }

        try {
            EXECUTOR.execute(() -> {
                Result result;
                try {
                    // The inner try maps each failure kind to its own status message, and the
                    // outer try catches anything thrown while building those results.
                    try {
                        DownloadResult downloaded = downloadRules();
                        // Download succeeded but no rule passed the filters; the cache is left
                        // exactly as it was.
                        if (downloaded.rules.isEmpty()) {
                            result = Result.failure("未获取到可用的安全规则；已继续使用缓存或手动规则");
                        } else {
                            // The count is the number of host-package pairs in the whole merged
                            // cache, not only the newly downloaded ones.
                            int count = mergeAndSaveRules(app, downloaded.rules);
                            long now = System.currentTimeMillis();
                            result = Result.success(count, now, downloaded.sourceName);
                        }
                    } catch (IOException error) {
                        result = Result.failure("在线规则更新失败：无法连接更新源；已继续使用缓存或手动规则");
                    } catch (Throwable error) {
                        result = Result.failure("规则校验失败；已继续使用缓存或手动规则");
                    }
                    // Kept in its own try so that a failure to record the status replaces the
                    // result instead of losing the callbacks.
                    try {
                        SharedPreferences.Editor editor = prefs(app).edit()
                                .putString(KEY_LAST_STATUS, result.message);
                        // Only a success carries updatedAt > 0, so failures leave the 7-day timer
                        // and last source untouched.
                        if (result.updatedAt > 0L) {
                            editor.putLong(KEY_UPDATED_AT, result.updatedAt);
                            editor.putString(KEY_LAST_SOURCE, result.sourceName);
                        }
                        editor.apply();
                    } catch (Throwable error) {
                        result = Result.failure("规则状态保存失败");
                    }
                } catch (Throwable error) {
                    result = Result.failure("规则更新异常");
                }
                // The flag is cleared before dispatch, so any refresh requested from here on
                // starts a new download instead of waiting on this one. The original caller is
                // notified first, then the waiters in arrival order.
                List<Callback> waiting = releaseRefreshAndTakeWaitingCallbacks();
                dispatch(callback, result);
                for (Callback waiter : waiting) {
                    dispatch(waiter, result);
                }
            });
        } catch (RejectedExecutionException error) {
            Result result = Result.failure("规则更新任务无法排队");
            List<Callback> waiting = releaseRefreshAndTakeWaitingCallbacks();
            dispatch(callback, result);
            for (Callback waiter : waiting) {
                dispatch(waiter, result);
            }
        }
    }

    /**
     * Returns a snapshot and empties the shared list in the same critical section that resets the
     * flag.
     */
    private static List<Callback> releaseRefreshAndTakeWaitingCallbacks() {
        synchronized (CALLBACK_LOCK) {
            ArrayList<Callback> waiting = new ArrayList<>(WAITING_CALLBACKS);
            WAITING_CALLBACKS.clear();
            REFRESH_IN_FLIGHT.set(false);
            return waiting;
        }
    }

    /**
     * Returns the cached host-to-package candidates, falling back to the backup bundle.
     */
    public static Map<String, List<String>> hostCandidates(Context context) {
        // A null context yields an empty map; otherwise the map is unmodifiable and comes from the
        // primary or backup cache.
        Context app = app(context);
        if (app == null) {
            return Collections.emptyMap();
        }
        return readStoredRules(prefs(app)).rules;
    }

    /**
     * Reduces each host to its first candidate, keeping the cache's host order; hosts with no
     * packages are skipped.
     */
    public static Map<String, String> hostMappings(Context context) {
        Map<String, String> output = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : hostCandidates(context).entrySet()) {
            if (!entry.getValue().isEmpty()) {
                output.put(entry.getKey(), entry.getValue().get(0));
            }
        }
        return Collections.unmodifiableMap(output);
    }

    /**
     * Serializes the cached rules as {@code host=package1,package2} entries.
     */
    public static String[] systemServerEntries(Context context) {
        // For example, host "m.example.com" with [a.b, c.d] becomes "m.example.com=a.b,c.d";
        // parseSystemServerCandidateEntries reverses this.
        List<String> output = new ArrayList<>();
        Map<String, List<String>> rules = hostCandidates(context);
        for (Map.Entry<String, List<String>> entry : rules.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                output.add(entry.getKey() + "=" + TextUtils.join(",", entry.getValue()));
            }
        }
        return output.toArray(new String[0]);
    }

    /** Keeps only the first candidate package for each host. */
    public static Map<String, String> parseSystemServerEntries(String[] entries) {
        // Same first-candidate reduction as hostMappings, applied to entry strings instead of the
        // cache.
        Map<String, List<String>> candidates = parseSystemServerCandidateEntries(entries);
        Map<String, String> output = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : candidates.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                output.put(entry.getKey(), entry.getValue().get(0));
            }
        }
        return Collections.unmodifiableMap(output);
    }

    /** Parses {@code host=packages} entries while retaining at most {@link #MAX_HOSTS} hosts. */
    public static Map<String, List<String>> parseSystemServerCandidateEntries(String[] entries) {
        // Returns an empty map for null or empty input; otherwise the map and lists are
        // unmodifiable.
        if (entries == null || entries.length == 0) {
            return Collections.emptyMap();
        }
        Map<String, List<String>> rules = new LinkedHashMap<>();
        for (String raw : entries) {
            if (raw == null) {
                continue;
            }
            int separator = raw.indexOf('=');
            // Requires at least one character on each side of the first '=': "=a.b" and "x.com="
            // are skipped.
            if (separator <= 0 || separator >= raw.length() - 1) {
                continue;
            }
            String host = normalizeHost(raw.substring(0, separator));
            if (host == null) {
                continue;
            }
            List<String> candidates = new ArrayList<>();
            // Packages are trimmed, validated and deduplicated in order: "x.com= a.b ,bad,a.b"
            // yields [a.b].
            String[] values = raw.substring(separator + 1).split(",");
            for (String value : values) {
                String packageName = value.trim();
                if (PACKAGE_PATTERN.matcher(packageName).matches()
                        && !candidates.contains(packageName)) {
                    candidates.add(packageName);
                }
            }
            // A host with no valid package is dropped and does not count toward the cap. A
            // repeated host replaces its earlier list without raising the size.
            if (!candidates.isEmpty()) {
                rules.put(host, Collections.unmodifiableList(candidates));
                // Stops reading once 96 distinct hosts are kept; later entries are ignored.
                if (rules.size() >= MAX_HOSTS) {
                    break;
                }
            }
        }
        return Collections.unmodifiableMap(rules);
    }

    public static boolean isEnabled(Context context) {
        // Off by default.
        return prefs(context).getBoolean(KEY_ENABLED, false);
    }

    public static void setEnabled(Context context, boolean enabled) {
        // apply writes asynchronously, so a read right after the call still sees the new value in
        // memory.
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    public static long lastUpdatedAt(Context context) {
        return prefs(context).getLong(KEY_UPDATED_AT, 0L);
    }

    /**
     * The count comes from hostMappings, so it counts hosts, while Result.count counts
     * host-package pairs.
     */
    public static String statusSummary(Context context) {
        int count = hostMappings(context).size();
        if (lastUpdatedAt(context) <= 0L) {
            return count == 0 ? "尚未下载；仅使用手动规则" : "已缓存 " + count + " 条在线规则";
        }
        String source = prefs(context).getString(KEY_LAST_SOURCE, "");
        return "已缓存 " + count + " 条在线规则"
                + (source == null || source.isEmpty() ? "" : "（" + source + "）");
    }

    /**
     * A one-line key=value dump of the switch, cache selection flags, revision, timestamp, source
     * and status.
     */
    public static String diagnosticSummary(Context context) {
        Context app = app(context);
        if (app == null) {
            return "context-unavailable";
        }
        SharedPreferences preferences = prefs(app);
        StoredRules stored = readStoredRules(preferences);
        return "enabled=" + preferences.getBoolean(KEY_ENABLED, false)
                + ", cachedHosts=" + stored.rules.size()
                + ", cacheValid=" + stored.valid
                + ", usingBackup=" + stored.usingBackup
                + ", checksumPresent=" + stored.checksumPresent
                + ", revision=" + RULE_SOURCE_REVISION
                + ", updatedAt=" + preferences.getLong(KEY_UPDATED_AT, 0L)
                + ", source=" + preferences.getString(KEY_LAST_SOURCE, "")
                + ", status=" + preferences.getString(KEY_LAST_STATUS, "尚未检查");
    }

    /**
     * Returns the last refresh message, or a default message if no refresh has been recorded.
     */
    public static String lastStatus(Context context) {
        return prefs(context).getString(KEY_LAST_STATUS, "尚未检查");
    }

    /**
     * Per source, the index and every rule file must load; any IOException abandons that source
     * and moves to the next. A source that loads but yields no valid rule still returns an empty
     * result, and the next source is not tried.
     */
    private static DownloadResult downloadRules() throws IOException {
        IOException lastError = null;
        for (RuleSource source : SOURCES) {
            try {
                List<String> paths = listRulePaths(source);
                // An empty listing counts as a source failure so that the next source is tried.
                if (paths.isEmpty()) {
                    throw new IOException("no-rule-files");
                }
                Map<String, List<String>> candidates = new LinkedHashMap<>();
                for (String path : paths) {
                    JsonObject rule = jsonObject(fetch(rawRuleUrl(source, path), MAX_RULE_FILE_BYTES));
                    addSafeRule(candidates, rule);
                    // Stops fetching further files once 96 hosts have been collected.
                    if (candidates.size() >= MAX_HOSTS) {
                        break;
                    }
                }
                return new DownloadResult(candidates, source.name);
            } catch (IOException error) {
                lastError = error;
            }
        }
        // lastError is null only when no source was attempted.
        throw lastError == null ? new IOException("all-sources-unavailable") : lastError;
    }

    /**
     * A GitHub index has a flat "tree" array of {path, type}, while a jsDelivr index nests "files"
     * under directories. Both end as a sorted list of rule paths, capped at 64.
     */
    private static List<String> listRulePaths(RuleSource source) throws IOException {
        JsonObject tree = jsonObject(fetch(source.indexUrl, MAX_INDEX_BYTES));
        List<String> paths = new ArrayList<>();
        if (source.format == RuleSource.TreeFormat.GITHUB) {
            JsonArray treeEntries = tree.has("tree") && tree.get("tree").isJsonArray()
                    ? tree.getAsJsonArray("tree") : null;
            if (treeEntries == null) {
                throw new IOException("github-tree-invalid");
            }
            for (JsonElement item : treeEntries) {
                if (!item.isJsonObject()) {
                    continue;
                }
                JsonObject object = item.getAsJsonObject();
                String path = string(object, "path");
                // Only file entries ("blob") under rules/ ending in .json are kept; directory
                // entries are skipped.
                if (!"blob".equals(string(object, "type")) || !isRulePath(path)) {
                    continue;
                }
                paths.add(path);
            }
        } else {
            JsonArray files = tree.has("files") && tree.get("files").isJsonArray()
                    ? tree.getAsJsonArray("files") : null;
            if (files == null) {
                throw new IOException("jsdelivr-tree-invalid");
            }
            collectJsDelivrRulePaths(files, "", paths);
        }
        // Sorting makes the 64-file cut and the host order independent of the order in the index.
        Collections.sort(paths);
        if (paths.size() > MAX_RULE_FILES) {
            return new ArrayList<>(paths.subList(0, MAX_RULE_FILES));
        }
        return paths;
    }

    /**
     * Walks directories depth-first and builds each path from the parent path plus the entry name.
     * Names holding '/' or '\\' are rejected, so each name adds exactly one path component.
     */
    private static void collectJsDelivrRulePaths(JsonArray files, String base, List<String> out) {
        for (JsonElement item : files) {
            if (!item.isJsonObject()) {
                continue;
            }
            JsonObject object = item.getAsJsonObject();
            String name = string(object, "name");
            if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\")) {
                continue;
            }
            String path = base.isEmpty() ? name : base + "/" + name;
            String type = string(object, "type");
            if ("file".equals(type) && isRulePath(path)) {
                out.add(path);
            } else if ("directory".equals(type)
                    && object.has("files") && object.get("files").isJsonArray()) {
                collectJsDelivrRulePaths(object.getAsJsonArray("files"), path, out);
            }
        }
    }

    /**
     * "rules/a/b.json" passes, while "rules/../x.json", "docs/x.json" and paths longer than 256
     * characters do not.
     */
    private static boolean isRulePath(String path) {
        return path != null && path.startsWith("rules/") && path.endsWith(".json")
                && !path.contains("..") && path.indexOf('\\') < 0 && path.length() <= 256;
    }

    /**
     * Appends each path component as an encoded segment to the raw base. For example,
     * "rules/a.json" yields the raw base followed by rules/a.json. A null base, from an unparsable
     * URL, fails only this source.
     */
    private static HttpUrl rawRuleUrl(RuleSource source, String path) throws IOException {
        if (source == null || source.rawBase == null) {
            throw new IOException("raw-base-invalid");
        }
        HttpUrl.Builder builder = source.rawBase.newBuilder();
        for (String segment : path.split("/")) {
            builder.addPathSegment(segment);
        }
        return builder.build();
    }

    /**
     * Fetches the URL and returns the body as text, throwing IOException on a null URL, a non-2xx
     * status, a missing body or a body over the limit.
     */
    private static String fetch(HttpUrl url, int limit) throws IOException {
        if (url == null) {
            throw new IOException("url-invalid");
        }
        if (limit <= 0) {
            throw new IOException("response-limit-invalid");
        }
        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", "IceBridge-safe-rules/1")
                .build();
        try (Response response = CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("http-" + response.code());
            }
            // contentLength is -1 when the server sends no length, which passes here; the bounded
            // read still enforces the limit.
            if (response.body().contentLength() > limit) {
                throw new IOException("response-too-large");
            }
            try (InputStream input = response.body().byteStream()) {
                return readUtf8Bounded(input, limit);
            }
        }
    }

    /** Reads at most {@code limit} bytes without allocating the full response first. */
    static String readUtf8Bounded(InputStream input, int limit) throws IOException {
        if (input == null) {
            throw new IOException("response-body-invalid");
        }
        if (limit <= 0) {
            throw new IOException("response-limit-invalid");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(limit, 16 * 1024));
        byte[] buffer = new byte[4096];
        int count;
        int total = 0;
        while ((count = input.read(buffer)) != -1) {
            if (count > limit - total) {
                throw new IOException("response-too-large");
            }
            output.write(buffer, 0, count);
            total += count;
        }
        // Decoded only after the whole body has been read, so a multi-byte character split across
        // buffers is kept intact.
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Gson parse errors are RuntimeExceptions; wrapping them as IOException makes a malformed file
     * fail over to the next source.
     */
    private static JsonObject jsonObject(String content) throws IOException {
        try {
            JsonElement parsed = new JsonParser().parse(content);
            if (!parsed.isJsonObject()) {
                throw new IOException("json-not-object");
            }
            return parsed.getAsJsonObject();
        } catch (RuntimeException error) {
            throw new IOException("json-invalid", error);
        }
    }

    private static void addSafeRule(Map<String, List<String>> candidates, JsonObject rule) {
        if (!"pkg".equalsIgnoreCase(string(rule, "type"))) {
            return;
        }
        String packageName = string(rule, "pkg");
        if (packageName == null || !PACKAGE_PATTERN.matcher(packageName).matches()) {
            return;
        }
        JsonElement trigger = rule.get("tigger");
        if (trigger == null || !trigger.isJsonArray()) {
            return;
        }
        for (JsonElement item : trigger.getAsJsonArray()) {
            if (!item.isJsonPrimitive()) {
                continue;
            }
            String host = normalizeHost(item.getAsString());
            // New hosts are accepted only below the cap, while hosts already present can still
            // gain packages.
            if (host != null && (candidates.size() < MAX_HOSTS || candidates.containsKey(host))) {
                List<String> packages = candidates.get(host);
                if (packages == null) {
                    packages = new ArrayList<>();
                    candidates.put(host, packages);
                }
                if (!packages.contains(packageName)) {
                    packages.add(packageName);
                }
            }
        }
    }

    private static String normalizeHost(String host) {
        if (host == null || host.length() > 128) {
            return null;
        }
        String normalized = host.trim().toLowerCase(Locale.ROOT).replace("\\.", ".");
        if (normalized.indexOf('\\') >= 0 || normalized.indexOf('/') >= 0
                || normalized.indexOf(':') >= 0 || normalized.indexOf('*') >= 0
                || normalized.indexOf('[') >= 0 || normalized.indexOf('(') >= 0
                || normalized.indexOf('?') >= 0 || normalized.indexOf('+') >= 0
                || normalized.indexOf('|') >= 0 || normalized.indexOf('^') >= 0
                || normalized.indexOf('$') >= 0 || !HOST_PATTERN.matcher(normalized).matches()) {
            return null;
        }
        return normalized;
    }

    /**
     * Cached hosts and packages keep their positions and downloaded ones are appended, so earlier
     * candidates stay first and hostMappings keeps choosing them.
     */
    private static int mergeAndSaveRules(Context context, Map<String, List<String>> downloaded) {
        // Existing cached entries come first; downloaded entries only add hosts and packages
        // within the host limit.
        Map<String, List<String>> combined = new LinkedHashMap<>();
        appendCandidates(combined, hostCandidates(context));
        appendCandidates(combined, downloaded);
        saveRules(context, combined);
        int packages = 0;
        for (List<String> values : combined.values()) {
            packages += values.size();
        }
        return packages;
    }

    /**
     * Re-normalizes each host and re-validates each package, so entries from either map get the
     * same checks. A host with a null list still gets an empty entry, which parseStoredCandidates
     * later drops.
     */
    private static void appendCandidates(Map<String, List<String>> output,
                                         Map<String, List<String>> input) {
        if (input == null) {
            return;
        }
        for (Map.Entry<String, List<String>> entry : input.entrySet()) {
            String host = normalizeHost(entry.getKey());
            if (host == null || (output.size() >= MAX_HOSTS && !output.containsKey(host))) {
                continue;
            }
            List<String> values = output.get(host);
            if (values == null) {
                values = new ArrayList<>();
                output.put(host, values);
            }
            if (entry.getValue() == null) {
                continue;
            }
            for (String packageName : entry.getValue()) {
                if (packageName != null && PACKAGE_PATTERN.matcher(packageName).matches()
                        && !values.contains(packageName)) {
                    values.add(packageName);
                }
            }
        }
    }

    /**
     * Writes the [{"host":...,"packages":[...]}] form that parseStoredCandidates reads back.
     */
    private static void saveRules(Context context, Map<String, List<String>> candidates) {
        JsonArray array = new JsonArray();
        for (Map.Entry<String, List<String>> entry : candidates.entrySet()) {
            JsonObject object = new JsonObject();
            object.addProperty("host", entry.getKey());
            JsonArray packages = new JsonArray();
            for (String packageName : entry.getValue()) {
                packages.add(packageName);
            }
            object.add("packages", packages);
            array.add(object);
        }
        String json = array.toString();
        SharedPreferences preferences = prefs(context);
        String previousJson = preferences.getString(KEY_RULES, "");
        String previousChecksum = preferences.getString(KEY_RULES_CHECKSUM, "");
        // The previous primary counts as valid when it is non-empty, parses to at least one host,
        // and has either no checksum or a matching one. Otherwise the existing backup is left
        // unchanged.
        boolean previousValid = !previousJson.isEmpty()
                && !parseStoredCandidates(previousJson).isEmpty()
                && (previousChecksum.isEmpty() || checksumMatches(previousJson, previousChecksum));

        // Keep the previous bundle as backup only if it was valid, then publish the new bundle
        // together with its checksum in one commit.
        SharedPreferences.Editor editor = preferences.edit();
        if (previousValid) {
            editor.putString(KEY_RULES_BACKUP, previousJson)
                    .putString(KEY_RULES_BACKUP_CHECKSUM, sha256(previousJson));
        }
        editor.putString(KEY_RULES, json)
                .putString(KEY_RULES_CHECKSUM, sha256(json));
        // commit writes synchronously and returns false on failure; the exception surfaces in
        // refreshAsync as a failure result.
        if (!editor.commit()) {
            throw new IllegalStateException("rule-cache-commit-failed");
        }
    }

    /**
     * A null preferences object gives the invalid, empty result instead of an exception.
     */
    private static StoredRules readStoredRules(SharedPreferences preferences) {
        if (preferences == null) {
            return StoredRules.invalid();
        }
        return selectStoredRules(
                preferences.getString(KEY_RULES, ""),
                preferences.getString(KEY_RULES_CHECKSUM, ""),
                preferences.getString(KEY_RULES_BACKUP, ""),
                preferences.getString(KEY_RULES_BACKUP_CHECKSUM, ""));
    }

    /**
     * The primary is used when valid; otherwise the backup is used; otherwise the result is empty
     * with valid=false. checksumPresent records whether the chosen bundle had a stored checksum.
     */
    static StoredRules selectStoredRules(String primaryJson,
                                         String primaryChecksum,
                                         String backupJson,
                                         String backupChecksum) {
        Map<String, List<String>> primary = parseStoredCandidates(primaryJson);
        if (isValidStoredCache(primaryJson, primaryChecksum, primary)) {
            return new StoredRules(primary, false, true,
                    primaryChecksum != null && !primaryChecksum.isEmpty());
        }
        Map<String, List<String>> backup = parseStoredCandidates(backupJson);
        if (isValidStoredCache(backupJson, backupChecksum, backup)) {
            return new StoredRules(backup, true, true,
                    backupChecksum != null && !backupChecksum.isEmpty());
        }
        return StoredRules.invalid();
    }

    /**
     * An empty or null checksum is accepted, and only a non-empty checksum that does not match
     * rejects the cache.
     */
    static boolean isValidStoredCache(String json,
                                      String checksum,
                                      Map<String, List<String>> parsed) {
        return json != null && !json.isEmpty() && parsed != null && !parsed.isEmpty()
                && (checksum == null || checksum.isEmpty() || checksumMatches(json, checksum));
    }

    /**
     * Compares without regard to case against the lowercase hex digest.
     */
    static boolean checksumMatches(String json, String checksum) {
        return checksum != null && !checksum.isEmpty() && checksum.equalsIgnoreCase(sha256(json));
    }

    /**
     * Produces 64 lowercase hex characters. Masking with 0xff stops negative bytes from formatting
     * as sign-extended values.
     */
    static String sha256(String value) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder(hash.length * 2);
            for (byte item : hash) {
                output.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            }
            return output.toString();
        } catch (Exception error) {
            throw new IllegalStateException("sha256-unavailable", error);
        }
    }

    /**
     * Reads both a single "package" string and a "packages" array per object, so bundles using
     * either shape load.
     */
    static Map<String, List<String>> parseStoredCandidates(String json) {
        // MAX_HOSTS * 320 = 30720 characters. A larger stored string is treated as empty, which
        // makes selectStoredRules fall back to the backup.
        if (json == null || json.length() > MAX_HOSTS * 320) {
            return Collections.emptyMap();
        }
        Map<String, List<String>> parsed = new LinkedHashMap<>();
        try {
            JsonElement root = new JsonParser().parse(json);
            if (!root.isJsonArray()) {
                return parsed;
            }
            for (JsonElement item : root.getAsJsonArray()) {
                if (!item.isJsonObject()) {
                    continue;
                }
                JsonObject object = item.getAsJsonObject();
                String host = normalizeHost(string(object, "host"));
                // Duplicate host objects merge into one entry, and new hosts beyond 96 are
                // skipped.
                if (host == null || (parsed.size() >= MAX_HOSTS && !parsed.containsKey(host))) {
                    continue;
                }
                List<String> packages = parsed.get(host);
                if (packages == null) {
                    packages = new ArrayList<>();
                    parsed.put(host, packages);
                }
                String legacy = string(object, "package");
                if (legacy != null && PACKAGE_PATTERN.matcher(legacy).matches()
                        && !packages.contains(legacy)) {
                    packages.add(legacy);
                }
                JsonElement values = object.get("packages");
                if (values != null && values.isJsonArray()) {
                    for (JsonElement packageItem : values.getAsJsonArray()) {
                        if (!packageItem.isJsonPrimitive()) {
                            continue;
                        }
                        String packageName = packageItem.getAsString();
                        if (PACKAGE_PATTERN.matcher(packageName).matches()
                                && !packages.contains(packageName)) {
                            packages.add(packageName);
                        }
                    }
                }
                // Removing hosts with no valid package frees their place under the cap.
                if (packages.isEmpty()) {
                    parsed.remove(host);
                }
            }
        } catch (RuntimeException error) {
            // A corrupted cache yields no rules.
            return Collections.emptyMap();
        }
        // Copies each list so that callers receive unmodifiable lists detached from the working
        // map.
        Map<String, List<String>> immutable = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : parsed.entrySet()) {
            immutable.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<>(entry.getValue())));
        }
        return Collections.unmodifiableMap(immutable);
    }

    /**
     * Returns null for a missing or non-primitive value, and numbers and booleans come back as
     * their text.
     */
    private static String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns null only for a null context, which callers treat as unavailable.
     */
    private static Context app(Context context) {
        return context == null ? null : context.getApplicationContext();
    }

    /**
     * Posts onComplete to the main looper, so callbacks run on the UI thread even when called from
     * the rejection path; a null callback is ignored.
     */
    private static void dispatch(Callback callback, Result result) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(result));
    }

    /**
     * HttpUrl.parse returns null for a malformed URL, for example when the system-property base is
     * invalid. rawRuleUrl and fetch turn that null into an IOException, so that source is skipped.
     */
    private static final class RuleSource {
        final String name;
        final HttpUrl indexUrl;
        final HttpUrl rawBase;
        final TreeFormat format;

        enum TreeFormat {
            GITHUB,
            JSDELIVR
        }

        RuleSource(String name, String index, String raw, TreeFormat format) {
            this.name = name;
            this.indexUrl = HttpUrl.parse(index);
            this.rawBase = HttpUrl.parse(raw);
            this.format = format;
        }
    }

    /**
     * Holds the filtered host map and the name of the source it came from, which becomes the
     * success message and the last-source preference.
     */
    private static final class DownloadResult {
        final Map<String, List<String>> rules;
        final String sourceName;

        DownloadResult(Map<String, List<String>> rules, String sourceName) {
            this.rules = rules;
            this.sourceName = sourceName;
        }
    }

    /**
     * valid is false only from invalid(), and usingBackup is true only when the primary was
     * rejected and the backup was chosen.
     */
    static final class StoredRules {
        final Map<String, List<String>> rules;
        final boolean usingBackup;
        final boolean valid;
        final boolean checksumPresent;

        StoredRules(Map<String, List<String>> rules, boolean usingBackup,
                    boolean valid, boolean checksumPresent) {
            this.rules = rules;
            this.usingBackup = usingBackup;
            this.valid = valid;
            this.checksumPresent = checksumPresent;
        }

        static StoredRules invalid() {
            return new StoredRules(Collections.emptyMap(), false, false, false);
        }
    }

    /**
     * Receives one Result on the main thread for each refreshAsync call, including calls that
     * joined a refresh already running.
     */
    public interface Callback {
        void onComplete(Result result);
    }

    /**
     * On failure, count and updatedAt are 0 and sourceName is "", which refreshAsync relies on to
     * skip the timestamp update.
     */
    public static final class Result {
        public final boolean success;
        public final int count;
        public final long updatedAt;
        public final String message;
        public final String sourceName;

        private Result(boolean success, int count, long updatedAt,
                       String message, String sourceName) {
            this.success = success;
            this.count = count;
            this.updatedAt = updatedAt;
            this.message = message;
            this.sourceName = sourceName == null ? "" : sourceName;
        }

        /**
         * The message embeds the source name and the host-package count, and it is also stored as
         * the last status.
         */
        static Result success(int count, long updatedAt, String sourceName) {
            return new Result(true, count, updatedAt,
                    "已从 " + sourceName + " 更新 " + count + " 条在线规则", sourceName);
        }

        static Result failure(String message) {
            return new Result(false, 0, 0L, message, "");
        }
    }
}
