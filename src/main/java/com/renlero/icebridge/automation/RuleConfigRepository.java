/*
 * Stores the app's link-routing rules in shared preferences and turns them into host-to-app
 * candidate lists used at runtime. buildEffectiveRuleEntriesFromEntries merges three inputs in
 * falling precedence: stored per-source rules, host-only manual rules, and the rules returned by
 * OnlineLinkRuleRepository. It sanitizes, deduplicates and caps the merged list. Each call to
 * effectiveRuleEntries rebuilds that list and writes it back as a snapshot. The save methods
 * validate their input and write the new manual data and the refreshed snapshot through one
 * editor. Read views regroup the effective list by host, target package or caller package, and
 * systemServerEntries also drops targets that are not installed.
 */
package com.renlero.icebridge.automation;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class RuleConfigRepository {

    /**
     * Every key below is an entry in this one private preferences file.
     */
    private static final String PREFS = "preferences";
    private static final String TAG = "RuleConfigRepository";
    /**
     * JSON array of {"package", "hosts": [...]} objects holding host-only manual rules;
     * parseManualRules reads it and save writes it, while the source-rule saves remove it.
     */
    private static final String KEY_MANUAL = "rule_config_manual_v1";
    /**
     * JSON array of full rule entries in serializeRuleEntries format, rewritten by
     * persistRuntimeSnapshot after every rebuild or save.
     */
    private static final String KEY_EFFECTIVE_RULES = "rule_config_effective_rules_v3";
    /**
     * Removed, together with the next key, each time a snapshot is written.
     */
    private static final String KEY_EFFECTIVE = "rule_config_effective_v1";
    private static final String KEY_EFFECTIVE_CANDIDATES = "rule_config_effective_candidates_v2";
    /**
     * JSON array of per-source rule entries in serializeRuleEntries format, read back through
     * parseRuleEntries.
     */
    private static final String KEY_SOURCE_RULES = "rule_config_source_rules_v1";
    /**
     * Per-package host cap, applied to typed host lists, parsed manual rules, folded custom
     * mappings and package-grouped views.
     */
    private static final int MAX_HOSTS_PER_PACKAGE = 20;
    /**
     * Cap on distinct hosts in the effective list and in candidate maps; once it is reached,
     * entries for a new host are skipped, but entries for hosts already seen still pass.
     */
    private static final int MAX_HOSTS = 96;
    /**
     * Cap on the effective list and on entries parsed from stored source rules.
     */
    private static final int MAX_RULE_ENTRIES = 768;
    /**
     * Requires at least two dot-separated runs of letters, digits or underscores, so "com.app"
     * matches while "app" and "com..app" do not; "*" is allowed separately by isValidRulePackage.
     */
    private static final Pattern PACKAGE_PATTERN = Pattern.compile(
            "[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+");
    /**
     * Lowercase labels made of letters, digits and inner hyphens, with at least one dot:
     * "m.example.com" matches, while "localhost", "-a.com" and "example.com:8080" do not.
     */
    private static final Pattern HOST_PATTERN = Pattern.compile(
            "[a-z0-9](?:[a-z0-9-]*[a-z0-9])?(?:\\.[a-z0-9](?:[a-z0-9-]*[a-z0-9])?)+");

    /**
     * Only static members are used; the private constructor prevents instances.
     */
    private RuleConfigRepository() {
    }

    /** Builds the current effective rules and stores them as the runtime snapshot. */
    public static List<LinkRuleEntry> effectiveRuleEntries(Context context) {
        Context app = app(context);
        // A null context gives an empty list and writes nothing.
        if (app == null) {
            return Collections.emptyList();
        }
        List<LinkRuleEntry> entries = buildCurrentEffectiveRuleEntries(app);
        // Because the snapshot is rewritten here, every read of the effective rules also queues an
        // asynchronous preferences write.
        persistRuntimeSnapshot(app, entries);
        return entries;
    }
    /**
     * Uses all effective entries whatever their source package, grouped by host with targets in
     * rule order.
     */
    public static Map<String, List<String>> effectiveHostCandidates(Context context) {
        return candidatesFromEntries(effectiveRuleEntries(context));
    }

    public static Map<String, List<String>> effectiveHostCandidates(
            Context context, @Nullable String callerPackage) {
        // A null or blank caller selects only the general "*" rules, because then both branches
        // below test the same value and the first one takes them.
        String selectedSource = callerPackage == null || callerPackage.trim().isEmpty()
                ? "*" : callerPackage.trim();
        List<LinkRuleEntry> entries = effectiveRuleEntries(context);
        List<LinkRuleEntry> specific = new ArrayList<>();
        List<LinkRuleEntry> general = new ArrayList<>();
        // Entries whose source package is neither the caller nor "*" are dropped. Example: for
        // caller com.chat, the entries (com.chat, x.com → com.a), (*, x.com → com.b) and
        // (com.mail, x.com → com.c) give x.com → [com.a, com.b].
        for (LinkRuleEntry entry : entries) {
            if (selectedSource.equals(entry.sourcePackage)) {
                specific.add(entry);
            } else if ("*".equals(entry.sourcePackage)) {
                general.add(entry);
            }
        }
        // Source-specific rules come before general rules; every rule can add fallback
        // candidates for the same host.
        List<LinkRuleEntry> applicable = new ArrayList<>(specific);
        applicable.addAll(general);
        return candidatesFromEntries(applicable);
    }

    /**
     * Keeps only the first, highest-precedence target of each host; hosts with an empty list are
     * omitted.
     */
    public static Map<String, String> effectiveHostMappings(Context context) {
        Map<String, String> mappings = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : effectiveHostCandidates(context).entrySet()) {
            if (!entry.getValue().isEmpty()) {
                mappings.put(entry.getKey(), entry.getValue().get(0));
            }
        }
        return Collections.unmodifiableMap(mappings);
    }

    /**
     * Builds one "host=pkg1,pkg2" string per host, for example "x.com=com.a,com.b", after
     * unavailable targets are removed.
     */
    public static String[] systemServerEntries(Context context) {
        Map<String, List<String>> candidates =
                filterInstalledCandidates(context, effectiveHostCandidates(context));
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : candidates.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                result.add(entry.getKey() + "=" + TextUtils.join(",", entry.getValue()));
            }
        }
        return result.toArray(new String[0]);
    }

    public static Map<String, List<String>> manualRulesByPackage(Context context) {
        Context app = app(context);
        if (app == null) {
            return Collections.emptyMap();
        }
        // The stored JSON is parsed first, so its hosts lead each package's list; folded custom
        // mappings are appended after them.
        String raw = prefs(app).getString(KEY_MANUAL, "");
        Map<String, List<String>> parsed = parseManualRules(raw);
        // Fold legacy custom mappings into the manual rules.
        Map<String, String> legacy = LinkAutomationConfig.customMappings(app);
        for (Map.Entry<String, String> entry : legacy.entrySet()) {
            // The custom mapping map is keyed by host with the target package as value; entries
            // with an invalid package are ignored.
            if (isValidRulePackage(entry.getValue())) {
                List<String> hosts = parsed.get(entry.getValue());
                // A package list may be created even when the host below turns out invalid;
                // immutableRuleMap drops such empty lists.
                if (hosts == null) {
                    hosts = new ArrayList<>();
                    parsed.put(entry.getValue(), hosts);
                }
                String host = normalizeHostOrUrl(entry.getKey());
                // A host is added only if it is new for that package and the package holds fewer
                // than MAX_HOSTS_PER_PACKAGE hosts.
                if (host != null && !hosts.contains(host) && hosts.size() < MAX_HOSTS_PER_PACKAGE) {
                    hosts.add(host);
                }
            }
        }
        return immutableRuleMap(parsed);
    }

    public static Map<String, List<String>> onlineRulesByPackage(Context context) {
        // Turns the online host → packages map into package → hosts, with at most
        // MAX_HOSTS_PER_PACKAGE hosts per package.
        return groupByCandidatePackage(OnlineLinkRuleRepository.hostCandidates(context));
    }

    public static Map<String, List<String>> builtInRulesByPackage() {
        // Built-in rules are disabled.
        return Collections.emptyMap();
    }

    public static Map<String, List<String>> effectiveRulesByPackage(Context context) {
        // Groups the freshly rebuilt effective list by target package, so this call also rewrites
        // the snapshot.
        return groupByEntries(effectiveRuleEntries(context));
    }

    /** Reads the stored per-source rules. */
    public static List<LinkRuleEntry> sourceRuleEntries(Context context) {
        Context app = app(context);
        // Parsing failures and oversized data give an empty list rather than an exception.
        return app == null ? Collections.emptyList() : parseRuleEntries(
                prefs(app).getString(KEY_SOURCE_RULES, ""));
    }

    /** Exports the complete current manual configuration, including legacy host-only rules. */
    public static List<LinkRuleEntry> manualRuleEntriesForTransfer(Context context) {
        Context app = app(context);
        // Source rules come first, then the host-only rules converted into "manual" entries, so
        // the export holds both kinds in precedence order.
        return app == null ? Collections.emptyList() :
                manualRuleEntries(manualRulesByPackage(app), sourceRuleEntries(app));
    }

    /** Adds imported rules to current manual configuration instead of replacing it. */
    public static SaveResult mergeImportedManualRules(
            Context context, @Nullable List<LinkRuleEntry> imported) {
        // Current rules are placed before the imported ones. After the stable sort in
        // deduplicateAndOrderStored, an existing rule wins over an imported rule with the same
        // key, and it keeps its own note.
        List<LinkRuleEntry> merged = new ArrayList<>(manualRuleEntriesForTransfer(context));
        if (imported != null) {
            merged.addAll(imported);
        }
        return replaceManualRuleEntries(context, merged);
    }

    /**
     * Replaces every stored manual rule with the given list and rebuilds the snapshot. Entries
     * whose source is not "manual", or whose source package fails isValidRulePackage, are
     * discarded.
     */
    private static SaveResult replaceManualRuleEntries(
            Context context, @Nullable List<LinkRuleEntry> entries) {
        Context app = app(context);
        if (app == null) {
            return new SaveResult(0, 0, 0, 0);
        }
        List<LinkRuleEntry> clean = new ArrayList<>();
        if (entries != null) {
            for (LinkRuleEntry entry : entries) {
                LinkRuleEntry sanitized = sanitizeForTransfer(entry);
                // Unlike saveSourceRules, this keeps only entries already labelled "manual"
                // instead of relabelling other kinds.
                if (sanitized != null && "manual".equals(sanitized.source)
                        && isValidRulePackage(sanitized.sourcePackage)) {
                    clean.add(new LinkRuleEntry(
                            sanitized.sourcePackage, sanitized.host, sanitized.targetPackage,
                            "manual", sanitized.urlConversion,
                            sanitized.note));
                }
            }
        }
        // Sorting puts manual entries first, and only the first entry per rule key is kept.
        List<LinkRuleEntry> sourceEntries = deduplicateAndOrderStored(clean);
        List<LinkRuleEntry> online = onlineRuleEntries(app);
        List<LinkRuleEntry> effective = buildEffectiveRuleEntriesFromEntries(
                sourceEntries, online);
        // A single editor writes the source rules, removes the host-only manual key and the custom
        // mapping key, and applies the snapshot in the same step. Because those host-only rules
        // were already merged into the list, they now live only among the source rules.
        SharedPreferences.Editor editor = prefs(app).edit()
                .putString(KEY_SOURCE_RULES, serializeRuleEntries(sourceEntries))
                .remove(KEY_MANUAL)
                .remove("custom_url_mappings"); // migrated into source rules
        persistRuntimeSnapshot(app, effective, editor);
        // effectiveHosts counts distinct hosts, capped at MAX_HOSTS; manualApps here counts stored
        // source entries, not packages; onlineApps counts distinct online target packages.
        return new SaveResult(candidatesFromEntries(effective).size(), sourceEntries.size(),
                distinctPackages(onlineRuleEntries(app)).size(), 0);
    }

    /**
     * Groups stored source rules by source package in stored order; the lists are mutable and are
     * not capped.
     */
    public static Map<String, List<LinkRuleEntry>> sourceRulesByPackage(Context context) {
        Map<String, List<LinkRuleEntry>> result = new LinkedHashMap<>();
        for (LinkRuleEntry entry : sourceRuleEntries(context)) {
            List<LinkRuleEntry> items = result.get(entry.sourcePackage);
            if (items == null) {
                items = new ArrayList<>();
                result.put(entry.sourcePackage, items);
            }
            items.add(entry);
        }
        return result;
    }

    /**
     * Replaces the stored source rules. Any entry of a valid source kind whose source package
     * passes isValidRulePackage is kept and relabelled "manual", with no "url conversion" change.
     */
    public static SaveResult saveSourceRules(
            Context context, @Nullable List<LinkRuleEntry> entries) {
        Context app = app(context);
        if (app == null) {
            return new SaveResult(0, 0, 0, 0);
        }
        List<LinkRuleEntry> clean = new ArrayList<>();
        if (entries != null) {
            for (LinkRuleEntry entry : entries) {
                LinkRuleEntry sanitized = sanitizeForTransfer(entry);
                if (sanitized != null && isValidRulePackage(sanitized.sourcePackage)) {
                    clean.add(new LinkRuleEntry(
                            sanitized.sourcePackage, sanitized.host, sanitized.targetPackage,
                            "manual", sanitized.urlConversion,
                            sanitized.note));
                }
            }
        }
        List<LinkRuleEntry> sourceEntries = deduplicateAndOrderStored(clean);
        List<LinkRuleEntry> online = onlineRuleEntries(app);
        List<LinkRuleEntry> effective = buildEffectiveRuleEntriesFromEntries(
                sourceEntries, online);
        SharedPreferences.Editor editor = prefs(app).edit()
                .putString(KEY_SOURCE_RULES, serializeRuleEntries(sourceEntries))
                .remove(KEY_MANUAL)
                .remove("custom_url_mappings");
        persistRuntimeSnapshot(app, effective, editor);
        return new SaveResult(candidatesFromEntries(effective).size(), sourceEntries.size(),
                distinctPackages(onlineRuleEntries(app)).size(), 0);
    }

    public static List<String> normalizeUserHosts(@Nullable String value) {
        LinkedHashSet<String> hosts = new LinkedHashSet<>();
        if (value == null) {
            return new ArrayList<>();
        }
        for (String part : value.split("[,，;；\\n\\r]+")) {
            String host = normalizeHostOrUrl(part);
            if (host != null) {
                hosts.add(host);
            }
            // The cap is checked after each part, so at most MAX_HOSTS_PER_PACKAGE hosts come back
            // even from longer input.
            if (hosts.size() >= MAX_HOSTS_PER_PACKAGE) {
                break;
            }
        }
        return new ArrayList<>(hosts);
    }

    public static String formatHosts(List<String> hosts) {
        // A null or empty list gives the fixed placeholder text; otherwise there is one host per
        // line.
        return hosts == null || hosts.isEmpty() ? "无" : TextUtils.join("\n", hosts);
    }

    /**
     * Replaces the host-only manual rules with the given package → host-text map. Keys failing
     * isValidRulePackage and values that yield no valid host are dropped.
     */
    public static SaveResult save(Context context, Map<String, String> values) {
        Context app = app(context);
        if (app == null) {
            return new SaveResult(0, 0, 0, 0);
        }
        Map<String, List<String>> clean = new LinkedHashMap<>();
        if (values != null) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                if (!isValidRulePackage(entry.getKey())) {
                    continue;
                }
                List<String> hosts = normalizeUserHosts(entry.getValue());
                if (!hosts.isEmpty()) {
                    clean.put(entry.getKey(), hosts);
                }
            }
        }
        List<LinkRuleEntry> online = onlineRuleEntries(app);
        List<LinkRuleEntry> effective = buildEffectiveRuleEntriesFromEntries(
                manualRuleEntries(clean, sourceRuleEntries(app)), online);
        SharedPreferences.Editor editor = prefs(app).edit()
                .putString(KEY_MANUAL, serializeManualRules(clean))
                .remove("custom_url_mappings"); // migrated into manual rules
        persistRuntimeSnapshot(app, effective, editor);
        // manualApps here counts packages that have at least one valid host.
        return new SaveResult(candidatesFromEntries(effective).size(), clean.size(),
                distinctPackages(online).size(), 0);
    }

    /**
     * Concatenates the manual entries and then the online entries, then keeps the first entry per
     * rule key, so manual rules win ties and keep their place. Entries whose source package is
     * neither "*" nor a valid package are skipped, as are entries for a new host once MAX_HOSTS
     * hosts are present. The loop stops at MAX_RULE_ENTRIES entries, and the result is
     * unmodifiable.
     */
    private static List<LinkRuleEntry> buildEffectiveRuleEntriesFromEntries(
            @Nullable List<LinkRuleEntry> manualEntries,
            List<LinkRuleEntry> onlineEntries) {
        List<LinkRuleEntry> ordered = new ArrayList<>();
        if (manualEntries != null) {
            ordered.addAll(manualEntries);
        }
        appendSource(ordered, onlineEntries, "online",
                Collections.<String>emptySet());
        LinkedHashMap<String, LinkRuleEntry> result = new LinkedHashMap<>();
        LinkedHashSet<String> hosts = new LinkedHashSet<>();
        for (LinkRuleEntry source : ordered) {
            LinkRuleEntry entry = sanitizeForTransfer(source);
            if (entry == null || (!"*".equals(entry.sourcePackage)
                    && !isValidRulePackage(entry.sourcePackage)) || (!hosts.contains(entry.host)
                    && hosts.size() >= MAX_HOSTS)) {
                continue;
            }
            String key = ruleKey(entry);
            // A duplicate key leaves the earlier entry in place and does not count against the
            // entry cap.
            if (!result.containsKey(key)) {
                result.put(key, entry);
                hosts.add(entry.host);
            }
            if (result.size() >= MAX_RULE_ENTRIES) {
                break;
            }
        }
        return Collections.unmodifiableList(new ArrayList<>(result.values()));
    }

    /**
     * Package-visible variant that takes host-only rules as a package → hosts map. Unlike
     * buildEffectiveRuleEntriesFromEntries, it applies no source-package check before
     * deduplicating.
     */
    static List<LinkRuleEntry> buildEffectiveRuleEntries(
            Map<String, List<String>> manualRules,
            List<LinkRuleEntry> onlineEntries) {
        List<LinkRuleEntry> ordered = new ArrayList<>();
        if (manualRules != null) {
            for (Map.Entry<String, List<String>> rule : manualRules.entrySet()) {
                if (!isValidRulePackage(rule.getKey())) {
                    continue;
                }
                for (String rawHost : rule.getValue()) {
                    String host = normalizeHostOrUrl(rawHost);
                    if (host != null) {
                        ordered.add(new LinkRuleEntry(host, rule.getKey(),
                                "manual",
                                "none", "用户手动填写"));
                    }
                }
            }
        }
        // Online rules are appended after manual rules and so have lower precedence.
        appendSource(ordered, onlineEntries, "online",
                Collections.<String>emptySet());

        LinkedHashMap<String, LinkRuleEntry> result = new LinkedHashMap<>();
        LinkedHashSet<String> hosts = new LinkedHashSet<>();
        for (LinkRuleEntry source : ordered) {
            LinkRuleEntry entry = sanitizeForTransfer(source);
            if (entry == null || (!hosts.contains(entry.host) && hosts.size() >= MAX_HOSTS)) {
                continue;
            }
            String key = ruleKey(entry);
            if (!result.containsKey(key)) {
                result.put(key, entry);
                hosts.add(entry.host);
            }
            if (result.size() >= MAX_RULE_ENTRIES) {
                break;
            }
        }
        return Collections.unmodifiableList(new ArrayList<>(result.values()));
    }

    /**
     * Appends sanitized copies of the source entries with their source kind overwritten by
     * sourceKind, skipping entries that fail sanitizing or whose target is in ignored. Every call
     * in this class passes an empty ignored set.
     */
    private static void appendSource(
            List<LinkRuleEntry> result,
            @Nullable List<LinkRuleEntry> source,
            String sourceKind,
            Set<String> ignored) {
        if (source == null) {
            return;
        }
        for (LinkRuleEntry raw : source) {
            LinkRuleEntry copy = sanitizeForTransfer(raw);
            if (copy != null && !ignored.contains(copy.targetPackage)) {
                result.add(new LinkRuleEntry(copy.sourcePackage, copy.host, copy.targetPackage,
                        sourceKind, copy.urlConversion, copy.note));
            }
        }
    }

    /**
     * Expands the online host → packages map into one "online" entry per pair, with no URL
     * conversion, in the map's order.
     */
    private static List<LinkRuleEntry> onlineRuleEntries(Context app) {
        List<LinkRuleEntry> result = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry :
                OnlineLinkRuleRepository.hostCandidates(app).entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            for (String packageName : entry.getValue()) {
                result.add(new LinkRuleEntry(entry.getKey(), packageName, "online",
                        "none", "在线声明式规则"));
            }
        }
        return result;
    }

    private static List<LinkRuleEntry> buildCurrentEffectiveRuleEntries(Context app) {
        // Host-only rules from manualRulesByPackage, including folded custom mappings, follow the
        // stored source rules.
        return buildEffectiveRuleEntriesFromEntries(manualRuleEntries(
                manualRulesByPackage(app), sourceRuleEntries(app)), onlineRuleEntries(app));
    }

    /**
     * Puts sanitized "manual" source entries first, then one entry per valid host of each valid
     * package in hostRules. Source entries with any other kind are left out.
     */
    private static List<LinkRuleEntry> manualRuleEntries(
            @Nullable Map<String, List<String>> hostRules,
            List<LinkRuleEntry> sourceEntries) {
        List<LinkRuleEntry> result = new ArrayList<>();
        if (sourceEntries != null) {
            for (LinkRuleEntry entry : sourceEntries) {
                LinkRuleEntry clean = sanitizeForTransfer(entry);
                if (clean != null && "manual".equals(clean.source)) {
                    result.add(clean);
                }
            }
        }
        if (hostRules != null) {
            for (Map.Entry<String, List<String>> rule : hostRules.entrySet()) {
                if (!isValidRulePackage(rule.getKey()) || rule.getValue() == null) {
                    continue;
                }
                for (String rawHost : rule.getValue()) {
                    String host = normalizeHostOrUrl(rawHost);
                    if (host != null) {
                        result.add(new LinkRuleEntry(host, rule.getKey(),
                                "manual", "none",
                                "用户手动填写"));
                    }
                }
            }
        }
        return result;
    }

    private static void persistRuntimeSnapshot(Context context, List<LinkRuleEntry> entries) {
        // Uses a fresh editor; the overload below lets save methods batch their own changes into
        // the same apply.
        persistRuntimeSnapshot(context, entries, prefs(context).edit());
    }

    /** Stores the effective rules and drops the older snapshot keys. */
    private static void persistRuntimeSnapshot(
            Context context, List<LinkRuleEntry> entries, SharedPreferences.Editor editor) {
        // apply() writes asynchronously, so a read right after this may still see the previous
        // values.
        editor.putString(KEY_EFFECTIVE_RULES, serializeRuleEntries(entries))
                // Remove snapshot keys written by older versions.
                .remove(KEY_EFFECTIVE)
                .remove(KEY_EFFECTIVE_CANDIDATES)
                .apply();
    }

    /** Keeps only candidates whose target packages are installed. */
    private static Map<String, List<String>> filterInstalledCandidates(
            Context context, Map<String, List<String>> candidates) {
        // With a null context every target counts as not installed, so all hosts are dropped.
        Context app = app(context);
        if (candidates == null || candidates.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, List<String>> result = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : candidates.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            List<String> installed = new ArrayList<>();
            List<String> notInstalled = new ArrayList<>();
            for (String target : entry.getValue()) {
                // Order within each host is preserved, so the first installed candidate stays
                // first.
                if (isInstalledOrUnavailable(app, target)) {
                    installed.add(target);
                } else {
                    notInstalled.add(target);
                }
            }
            if (!installed.isEmpty()) {
                result.put(entry.getKey(), installed);
            }
            if (!notInstalled.isEmpty()) {
                Log.i(TAG, "rule candidates filtered: host=" + entry.getKey()
                        + ", configured=" + entry.getValue()
                        + ", installed=" + installed
                        + ", skippedNotInstalled=" + notInstalled);
            }
        }
        return immutableRuleMap(result);
    }

    private static boolean isInstalledOrUnavailable(@Nullable Context app, String packageName) {
        // "*" and malformed names count as unavailable without querying the package manager.
        if (app == null || !isValidRulePackage(packageName)) {
            return false;
        }
        try {
            ApplicationInfo info = app.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.MATCH_UNINSTALLED_PACKAGES
                            | PackageManager.MATCH_DISABLED_COMPONENTS);
            // MATCH_UNINSTALLED_PACKAGES can return data for a package removed with its data kept;
            // requiring FLAG_INSTALLED rejects such packages, while disabled apps still pass.
            return info != null && (info.flags & ApplicationInfo.FLAG_INSTALLED) != 0;
        } catch (PackageManager.NameNotFoundException expected) {
            return false;
        } catch (Throwable throwable) {
            // When availability cannot be queried, keep the configured target and leave the
            // final decision to launch-time resolution.
            Log.w(TAG, "package availability query unavailable: target=" + packageName
                    + ", error=" + throwable.getClass().getSimpleName());
            // Any failure other than "not found" keeps the target rather than dropping it.
            return true;
        }
    }

    /** Keeps only candidates contained in the given set of installed packages. */
    static Map<String, List<String>> filterCandidatesForInstalledPackages(
            Map<String, List<String>> candidates, Set<String> installedPackages) {
        // Pure variant of filterInstalledCandidates that checks set membership instead of the
        // package manager, removes repeated targets and drops hosts left with none. A null map or
        // null set gives an empty map.
        Map<String, List<String>> result = new LinkedHashMap<>();
        if (candidates == null || installedPackages == null) {
            return Collections.emptyMap();
        }
        for (Map.Entry<String, List<String>> entry : candidates.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            List<String> installed = new ArrayList<>();
            for (String target : entry.getValue()) {
                if (installedPackages.contains(target) && !installed.contains(target)) {
                    installed.add(target);
                }
            }
            if (!installed.isEmpty()) {
                result.put(entry.getKey(), installed);
            }
        }
        return immutableRuleMap(result);
    }

    /**
     * Builds host → ordered unique targets from sanitized entries, taking their order as
     * precedence.
     */
    private static Map<String, List<String>> candidatesFromEntries(List<LinkRuleEntry> entries) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        if (entries == null) {
            return Collections.emptyMap();
        }
        for (LinkRuleEntry raw : entries) {
            LinkRuleEntry entry = sanitizeForTransfer(raw);
            // Once MAX_HOSTS hosts are present, new hosts are ignored but targets for existing
            // hosts are still appended.
            if (entry == null || (result.size() >= MAX_HOSTS && !result.containsKey(entry.host))) {
                continue;
            }
            List<String> packages = result.get(entry.host);
            if (packages == null) {
                packages = new ArrayList<>();
                result.put(entry.host, packages);
            }
            // Keep every target of a host in declaration order.
            if (!packages.contains(entry.targetPackage)) {
                packages.add(entry.targetPackage);
            }
        }
        return immutableRuleMap(result);
    }

    private static Map<String, List<String>> candidatesFromFlat(Map<String, String> source) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        if (source != null) {
            for (Map.Entry<String, String> entry : source.entrySet()) {
                String host = normalizeHostOrUrl(entry.getKey());
                if (host == null || !isValidRulePackage(entry.getValue())) {
                    continue;
                }
                List<String> packages = result.get(host);
                if (packages == null) {
                    packages = new ArrayList<>();
                    result.put(host, packages);
                }
                if (!packages.contains(entry.getValue())) {
                    packages.add(entry.getValue());
                }
            }
        }
        return immutableRuleMap(result);
    }

    /**
     * Groups entries by target package into ordered host lists, up to MAX_HOSTS_PER_PACKAGE hosts
     * each; entries that fail sanitizing are skipped.
     */
    private static Map<String, List<String>> groupByEntries(List<LinkRuleEntry> entries) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        if (entries != null) {
            for (LinkRuleEntry raw : entries) {
                LinkRuleEntry entry = sanitizeForTransfer(raw);
                if (entry == null) {
                    continue;
                }
                List<String> hosts = result.get(entry.targetPackage);
                if (hosts == null) {
                    hosts = new ArrayList<>();
                    result.put(entry.targetPackage, hosts);
                }
                if (!hosts.contains(entry.host) && hosts.size() < MAX_HOSTS_PER_PACKAGE) {
                    hosts.add(entry.host);
                }
            }
        }
        return immutableRuleMap(result);
    }

    /**
     * Expands candidates into temporary "online" entries so they can reuse the grouping and
     * sanitizing in groupByEntries.
     */
    private static Map<String, List<String>> groupByCandidatePackage(
            @Nullable Map<String, List<String>> candidates) {
        List<LinkRuleEntry> entries = new ArrayList<>();
        if (candidates != null) {
            for (Map.Entry<String, List<String>> entry : candidates.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                for (String packageName : entry.getValue()) {
                    entries.add(new LinkRuleEntry(entry.getKey(), packageName,
                            "online", "none", ""));
                }
            }
        }
        return groupByEntries(entries);
    }

    /**
     * Collects the target packages of every entry that survives sanitizing, in first-seen order.
     */
    private static Set<String> distinctPackages(List<LinkRuleEntry> entries) {
        Set<String> result = new LinkedHashSet<>();
        if (entries != null) {
            for (LinkRuleEntry entry : entries) {
                if (sanitizeForTransfer(entry) != null) {
                    result.add(entry.targetPackage);
                }
            }
        }
        return result;
    }

    /**
     * Reads the host-only manual JSON. Text longer than 32 * 1024 characters, anything that is not
     * an array, and objects with an invalid package or non-array "hosts" give nothing. A later
     * object for the same package replaces an earlier one.
     */
    private static Map<String, List<String>> parseManualRules(String raw) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        if (raw == null || raw.length() > 32 * 1024) {
            return result;
        }
        try {
            JsonElement parsed = new JsonParser().parse(raw);
            if (!parsed.isJsonArray()) {
                return result;
            }
            for (JsonElement element : parsed.getAsJsonArray()) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject object = element.getAsJsonObject();
                String packageName = primitive(object, "package");
                JsonElement hostsValue = object.get("hosts");
                if (!isValidRulePackage(packageName) || hostsValue == null
                        || !hostsValue.isJsonArray()) {
                    continue;
                }
                List<String> hosts = new ArrayList<>();
                for (JsonElement hostElement : hostsValue.getAsJsonArray()) {
                    if (hostElement.isJsonPrimitive()) {
                        String host = normalizeHostOrUrl(hostElement.getAsString());
                        if (host != null && !hosts.contains(host)) {
                            hosts.add(host);
                        }
                        // Each package keeps its first MAX_HOSTS_PER_PACKAGE valid, distinct
                        // hosts.
                        if (hosts.size() >= MAX_HOSTS_PER_PACKAGE) {
                            break;
                        }
                    }
                }
                if (!hosts.isEmpty()) {
                    result.put(packageName, hosts);
                }
            }
        } catch (RuntimeException ignored) {
            // Any parse or type failure discards the whole map, including objects already read,
            // instead of returning partial rules.
            return new LinkedHashMap<>();
        }
        return result;
    }

    /**
     * Reads source rule JSON using the field names written by serializeRuleEntries, sanitizing
     * each object and dropping invalid ones. The 768-entry cap is applied before deduplication, so
     * fewer entries may remain afterwards.
     */
    private static List<LinkRuleEntry> parseRuleEntries(String raw) {
        if (raw == null || raw.length() > 128 * 1024) {
            return Collections.emptyList();
        }
        List<LinkRuleEntry> result = new ArrayList<>();
        try {
            JsonElement parsed = new JsonParser().parse(raw);
            if (!parsed.isJsonArray()) {
                return result;
            }
            for (JsonElement element : parsed.getAsJsonArray()) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject object = element.getAsJsonObject();
                LinkRuleEntry entry = sanitizeForTransfer(new LinkRuleEntry(
                        primitive(object, "sourcePackage"), primitive(object, "host"),
                        primitive(object, "package"), primitive(object, "source"),
                        primitive(object, "conversion"), primitive(object, "note")));
                if (entry != null) {
                    result.add(entry);
                }
                if (result.size() >= MAX_RULE_ENTRIES) {
                    break;
                }
            }
        } catch (RuntimeException ignored) {
            return Collections.emptyList();
        }
        return deduplicateAndOrderStored(result);
    }

    /**
     * Collections.sort is stable, so ordering by source priority (manual, then online, then
     * anything else) keeps input order within a kind. The first entry per rule key is kept.
     * Example: an online entry followed by a manual entry with the same key keeps the manual one.
     */
    private static List<LinkRuleEntry> deduplicateAndOrderStored(List<LinkRuleEntry> source) {
        List<LinkRuleEntry> ordered = new ArrayList<>(source);
        Collections.sort(ordered, new Comparator<LinkRuleEntry>() {
            @Override
            public int compare(LinkRuleEntry left, LinkRuleEntry right) {
                return sourcePriority(left.source) - sourcePriority(right.source);
            }
        });
        LinkedHashMap<String, LinkRuleEntry> result = new LinkedHashMap<>();
        for (LinkRuleEntry entry : ordered) {
            String key = ruleKey(entry);
            if (!result.containsKey(key)) {
                result.put(key, entry);
            }
        }
        return Collections.unmodifiableList(new ArrayList<>(result.values()));
    }

    private static String ruleKey(LinkRuleEntry entry) {
        // The key ignores source kind and note, so entries that differ only in those fields count
        // as duplicates. The '\0' separators stop adjacent fields from running together into equal
        // keys.
        return entry.sourcePackage + '\0' + entry.host + '\0' + entry.targetPackage
                + '\0' + entry.urlConversion;
    }

    private static int sourcePriority(String source) {
        if ("manual".equals(source)) {
            return 0;
        }
        if ("online".equals(source)) {
            return 1;
        }
        // Covers "built_in", the only other kind that validSource accepts.
        return 2;
    }

    /**
     * Reads a host → packages JSON array of {"host", "packages"} objects, normalizing hosts,
     * skipping invalid packages and merging repeated hosts without duplicates. Input over 64 *
     * 1024 characters gives an empty map, and a parse failure gives an empty map.
     */
    private static Map<String, List<String>> parseCandidateMap(String raw) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        if (raw == null || raw.length() > 64 * 1024) {
            return result;
        }
        try {
            JsonElement parsed = new JsonParser().parse(raw);
            if (!parsed.isJsonArray()) {
                return result;
            }
            for (JsonElement element : parsed.getAsJsonArray()) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject object = element.getAsJsonObject();
                String host = normalizeHostOrUrl(primitive(object, "host"));
                JsonElement packagesValue = object.get("packages");
                if (host == null || packagesValue == null || !packagesValue.isJsonArray()) {
                    continue;
                }
                for (JsonElement item : packagesValue.getAsJsonArray()) {
                    if (!item.isJsonPrimitive()) {
                        continue;
                    }
                    String packageName = item.getAsString();
                    if (!isValidRulePackage(packageName)) {
                        continue;
                    }
                    List<String> packages = result.get(host);
                    if (packages == null) {
                        packages = new ArrayList<>();
                        result.put(host, packages);
                    }
                    // Keep the stored order of candidates.
                    if (!packages.contains(packageName)) {
                        packages.add(packageName);
                    }
                }
            }
        } catch (RuntimeException ignored) {
            return Collections.emptyMap();
        }
        return immutableRuleMap(result);
    }

    /**
     * Reads a flat [{"host", "package"}] array; when the same host appears twice, the later
     * package replaces the earlier one. The limits and failure behaviour are the same as in
     * parseManualRules.
     */
    private static Map<String, String> parseHostMap(String raw) {
        Map<String, String> result = new LinkedHashMap<>();
        if (raw == null || raw.length() > 32 * 1024) {
            return result;
        }
        try {
            JsonElement parsed = new JsonParser().parse(raw);
            if (!parsed.isJsonArray()) {
                return result;
            }
            for (JsonElement element : parsed.getAsJsonArray()) {
                if (element.isJsonObject()) {
                    JsonObject object = element.getAsJsonObject();
                    String host = normalizeHostOrUrl(primitive(object, "host"));
                    String packageName = primitive(object, "package");
                    if (host != null && isValidRulePackage(packageName)) {
                        result.put(host, packageName);
                    }
                }
            }
        } catch (RuntimeException ignored) {
            return Collections.emptyMap();
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * Writes the host-only format that parseManualRules reads, in map order; the values are
     * written as given, without validation.
     */
    private static String serializeManualRules(Map<String, List<String>> rules) {
        JsonArray array = new JsonArray();
        for (Map.Entry<String, List<String>> entry : rules.entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("package", entry.getKey());
            JsonArray hosts = new JsonArray();
            for (String host : entry.getValue()) {
                hosts.add(host);
            }
            item.add("hosts", hosts);
            array.add(item);
        }
        return array.toString();
    }

    /**
     * Uses "package" for the target and "conversion" for the URL conversion, the names
     * parseRuleEntries expects. Entries that fail sanitizing are left out of the JSON.
     */
    private static String serializeRuleEntries(List<LinkRuleEntry> rules) {
        JsonArray array = new JsonArray();
        for (LinkRuleEntry raw : rules) {
            LinkRuleEntry entry = sanitizeForTransfer(raw);
            if (entry == null) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("sourcePackage", entry.sourcePackage);
            item.addProperty("host", entry.host);
            item.addProperty("package", entry.targetPackage);
            item.addProperty("source", entry.source);
            item.addProperty("conversion", entry.urlConversion);
            item.addProperty("note", entry.note);
            array.add(item);
        }
        return array.toString();
    }

    /**
     * Writes the {"host", "packages"} format that parseCandidateMap reads.
     */
    private static String serializeCandidateMap(Map<String, List<String>> candidates) {
        JsonArray array = new JsonArray();
        for (Map.Entry<String, List<String>> entry : candidates.entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("host", entry.getKey());
            JsonArray packages = new JsonArray();
            for (String packageName : entry.getValue()) {
                packages.add(packageName);
            }
            item.add("packages", packages);
            array.add(item);
        }
        return array.toString();
    }

    /**
     * The output has the shape parseHostMap reads, so storing and reading back through it keeps
     * only each host's top target.
     */
    private static String serializeFlatMap(Map<String, List<String>> candidates) {
        // Writes only the first target of each host.
        JsonArray array = new JsonArray();
        for (Map.Entry<String, List<String>> entry : candidates.entrySet()) {
            if (entry.getValue().isEmpty()) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("host", entry.getKey());
            item.addProperty("package", entry.getValue().get(0));
            array.add(item);
        }
        return array.toString();
    }

    /**
     * Returns a copy with the host normalized and the note trimmed to at most 160 characters, or
     * null if the host, target package, source kind or conversion is invalid. The target check
     * accepts "*", and the source package is passed through unchecked, so callers that need it
     * valid test it themselves.
     */
    @Nullable
    static LinkRuleEntry sanitizeForTransfer(@Nullable LinkRuleEntry raw) {
        if (raw == null) {
            return null;
        }
        String host = normalizeHostOrUrl(raw.host);
        if (host == null || !isValidRulePackage(raw.targetPackage)
                || !validSource(raw.source) || !validConversion(raw.urlConversion)) {
            return null;
        }
        String note = raw.note == null ? "" : raw.note.trim();
        if (note.length() > 160) {
            note = note.substring(0, 160);
        }
        return new LinkRuleEntry(raw.sourcePackage, host, raw.targetPackage,
                raw.source, raw.urlConversion, note);
    }

    /**
     * Accepts the wildcard "*" or a name matching PACKAGE_PATTERN; null is rejected.
     */
    static boolean isValidRulePackage(@Nullable String packageName) {
        return packageName != null && ("*".equals(packageName)
                || PACKAGE_PATTERN.matcher(packageName).matches());
    }

    private static boolean validSource(String source) {
        return "built_in".equals(source)
                || "online".equals(source)
                || "manual".equals(source);
    }

    /**
     * Only "none" and "fixed_deep_link" are accepted; any other conversion makes the whole entry
     * invalid.
     */
    private static boolean validConversion(String conversion) {
        return "none".equals(conversion)
                || "fixed_deep_link".equals(conversion);
    }

    /**
     * Drops null or empty lists, removes repeated values while keeping the first occurrence, and
     * wraps both the lists and the map as unmodifiable.
     */
    private static Map<String, List<String>> immutableRuleMap(
            Map<String, List<String>> source) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : source.entrySet()) {
            if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                // Drop duplicate values, keeping the first occurrence.
                result.put(entry.getKey(), Collections.unmodifiableList(
                        new ArrayList<>(new LinkedHashSet<>(entry.getValue()))));
            }
        }
        return Collections.unmodifiableMap(result);
    }

    @Nullable
    private static String primitive(JsonObject object, String name) {
        JsonElement element = object.get(name);
        // Missing keys, nested objects, arrays and JSON null give null; numbers and booleans come
        // back as their text.
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    @Nullable
    private static String normalizeHostOrUrl(@Nullable String value) {
        if (value == null) {
            return null;
        }
        String raw = value.trim().toLowerCase(Locale.ROOT);
        if (raw.isEmpty() || raw.length() > 256) {
            return null;
        }
        String host;
        if (raw.startsWith("http://") || raw.startsWith("https://")) {
            try {
                host = new URI(raw).getHost();
            } catch (Throwable ignored) {
                return null;
            }
        } else {
            if (raw.startsWith("//")) {
                // A scheme-relative "//host/path" is treated like a bare host.
                raw = raw.substring(2);
            }
            int end = raw.length();
            // The host ends at the first '/', '?' or '#', whichever comes first. Any port stays
            // attached and later fails HOST_PATTERN, unlike in the URL branch.
            for (char delimiter : new char[] {'/', '?', '#'}) {
                int index = raw.indexOf(delimiter);
                if (index >= 0) {
                    end = Math.min(end, index);
                }
            }
            host = raw.substring(0, end);
        }
        if (host == null) {
            return null;
        }
        // Leading dots are stripped, so ".example.com" normalizes to "example.com".
        while (host.startsWith(".")) {
            host = host.substring(1);
        }
        return HOST_PATTERN.matcher(host).matches() ? host : null;
    }

    @Nullable
    private static Context app(@Nullable Context context) {
        // Each public entry point relies on the null result to return empty values without
        // touching preferences.
        return context == null ? null : context.getApplicationContext();
    }

    private static SharedPreferences prefs(Context context) {
        // All reads and writes go through this one file in MODE_PRIVATE.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Counts reported by the save methods. Every constructor call in this class passes 0 for
     * defaultApps, and manualApps counts entries or packages depending on which save method made
     * it.
     */
    public static final class SaveResult {
        public final int effectiveHosts;
        public final int manualApps;
        public final int onlineApps;
        public final int defaultApps;

        SaveResult(int effectiveHosts, int manualApps, int onlineApps, int defaultApps) {
            this.effectiveHosts = effectiveHosts;
            this.manualApps = manualApps;
            this.onlineApps = onlineApps;
            this.defaultApps = defaultApps;
        }
    }
}
