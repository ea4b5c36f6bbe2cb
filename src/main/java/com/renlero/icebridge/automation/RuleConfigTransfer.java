/*
 * Converts manual link rules to and from a versioned JSON document with a "format" tag, a
 * "version" and a "rules" array. In both directions each rule passes through manualEntry, which
 * keeps only rules whose source is "manual" and which RuleConfigRepository can sanitize. Both
 * directions also deduplicate by key, so rules that differ only in their note count as one. Export
 * silently drops what it cannot keep, while import is all-or-nothing: any malformed field or
 * invalid rule throws TransferException and nothing is returned. createRulesExportFileInTree only
 * makes the target document; writing exportJson's text into it is left to the caller.
 */
package com.renlero.icebridge.automation;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RuleConfigTransfer {
    public static final String FORMAT = "icebridge-rules";
    public static final int VERSION = 1;
    /**
     * Import limit measured in UTF-8 bytes: 1024 * 1024 = 1,048,576.
     */
    public static final int MAX_BYTES = 1024 * 1024;

    /**
     * Export stops adding rules once 768 distinct keys are stored, while import rejects an array
     * with more than 768 items before looking at any of them.
     */
    private static final int MAX_RULES = 768;

    private RuleConfigTransfer() {
    }

    public static String exportJson(List<LinkRuleEntry> entries) {
        JsonObject root = new JsonObject();
        root.addProperty("format", FORMAT);
        root.addProperty("version", VERSION);
        // Written for information only; importJson never reads it.
        root.addProperty("exportedAt", System.currentTimeMillis());

        JsonArray rules = new JsonArray();
        Map<String, LinkRuleEntry> unique = new LinkedHashMap<>();
        if (entries != null) {
            for (LinkRuleEntry entry : entries) {
                LinkRuleEntry manual = manualEntry(entry);
                // The cap check runs before put, so once 768 keys are stored even a duplicate of
                // an already stored rule is skipped.
                if (manual == null || unique.size() >= MAX_RULES) {
                    continue;
                }
                // A later duplicate replaces the stored entry but keeps the first one's position,
                // since LinkedHashMap keeps insertion order on re-put. For two rules with the same
                // key and notes "a" then "b", one rule is exported with note "b".
                unique.put(key(manual), manual);
            }
        }
        for (LinkRuleEntry entry : unique.values()) {
            JsonObject rule = new JsonObject();
            rule.addProperty("sourcePackage", entry.sourcePackage);
            rule.addProperty("host", entry.host);
            rule.addProperty("package", entry.targetPackage);
            rule.addProperty("conversion", entry.urlConversion);
            rule.addProperty("note", entry.note);
            rules.add(rule);
        }
        root.add("rules", rules);
        return root.toString();
    }

    public static List<LinkRuleEntry> importJson(String json) throws TransferException {
        if (json == null || json.trim().isEmpty()) {
            throw new TransferException("文件为空");
        }
        // The limit counts bytes, not chars: 400,000 three-byte characters make 1,200,000 bytes
        // and are rejected even though the string length is 400,000.
        if (json.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            throw new TransferException("文件超过 1 MB 限制");
        }

        JsonElement parsed;
        try {
            parsed = new JsonParser().parse(json);
        } catch (RuntimeException e) {
            throw new TransferException("JSON 格式无效", e);
        }
        if (!parsed.isJsonObject()) {
            throw new TransferException("根节点必须是 JSON 对象");
        }
        JsonObject root = parsed.getAsJsonObject();
        // stringValue returns null for a missing or non-string field, and null never equals
        // FORMAT.
        if (!FORMAT.equals(stringValue(root, "format"))) {
            throw new TransferException("不是 IceBridge 规则文件");
        }
        Integer version = integerValue(root, "version");
        // integerValue also converts a string primitive, so "version": "1" passes as well as the
        // number 1.
        if (version == null || version != VERSION) {
            throw new TransferException("不支持的规则文件版本");
        }
        JsonElement rulesElement = root.get("rules");
        if (rulesElement == null || !rulesElement.isJsonArray()) {
            throw new TransferException("缺少 rules 数组");
        }
        JsonArray rawRules = rulesElement.getAsJsonArray();
        if (rawRules.size() > MAX_RULES) {
            throw new TransferException("规则数量超过限制");
        }

        Map<String, LinkRuleEntry> unique = new LinkedHashMap<>();
        Set<String> uniqueHosts = new LinkedHashSet<>();
        for (JsonElement element : rawRules) {
            if (!element.isJsonObject()) {
                throw new TransferException("规则项必须是对象");
            }
            JsonObject rule = element.getAsJsonObject();
            String sourcePackage = stringValue(rule, "sourcePackage");
            String host = stringValue(rule, "host");
            String targetPackage = stringValue(rule, "package");
            // "targetPackage" is accepted as an alternative key when "package" is missing or not a
            // string.
            if (targetPackage == null) {
                targetPackage = stringValue(rule, "targetPackage");
            }
            String conversion = stringValue(rule, "conversion");
            String note = stringValue(rule, "note");
            // Optional fields get defaults before validation: a blank source becomes "*", a blank
            // conversion "none" and a missing note an empty string. Host and target package get no
            // default and are passed as read, possibly null, for sanitizeForTransfer to judge.
            if (sourcePackage == null || sourcePackage.trim().isEmpty()) {
                sourcePackage = "*";
            }
            if (conversion == null || conversion.trim().isEmpty()) {
                conversion = "none";
            }
            if (note == null) {
                note = "";
            }

            // The source is forced to "manual" so that manualEntry does not drop an imported rule
            // for its source.
            LinkRuleEntry candidate = new LinkRuleEntry(sourcePackage, host, targetPackage,
                    "manual", conversion, note);
            LinkRuleEntry entry = manualEntry(candidate);
            if (entry == null) {
                throw new TransferException("规则包含无效的域名、包名或转换配置");
            }
            String key = key(entry);
            // Unlike export, the first of several duplicate rules is kept and later ones are
            // ignored, and only a newly kept rule can add a host to the count.
            if (!unique.containsKey(key)) {
                unique.put(key, entry);
                // At most 96 distinct hosts may be imported.
                if (uniqueHosts.add(entry.host) && uniqueHosts.size() > 96) {
                    throw new TransferException("域名数量超过限制");
                }
            }
        }
        // The result is a copy wrapped as unmodifiable, so callers cannot change it.
        return Collections.unmodifiableList(new ArrayList<>(unique.values()));
    }

    /**
     * Creates the rules JSON file in the folder picked with ACTION_OPEN_DOCUMENT_TREE. A provider
     * that cannot create it (null) becomes an IllegalStateException, like a failed write.
     */
    public static Uri createRulesExportFileInTree(Context context, Uri treeUri) throws FileNotFoundException {
        // The tree URI itself names no document, so it is turned into the URI of the picked
        // folder's root document before a child can be created under it.
        Uri parent = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
        Uri file = DocumentsContract.createDocument(context.getContentResolver(), parent, "application/json", FORMAT + ".json");
        if (file == null) {
            throw new IllegalStateException("无法创建导出文件");
        }
        return file;
    }

    /**
     * Returns null for a null entry, a non-manual source, an entry sanitizeForTransfer rejects, or
     * one whose source package isValidRulePackage refuses. Export skips such rules, while import
     * fails on them.
     */
    private static LinkRuleEntry manualEntry(LinkRuleEntry entry) {
        if (entry == null || !"manual".equals(entry.source)) {
            return null;
        }
        LinkRuleEntry sanitized = RuleConfigRepository.sanitizeForTransfer(entry);
        if (sanitized == null || !RuleConfigRepository.isValidRulePackage(sanitized.sourcePackage)) {
            return null;
        }
        return sanitized;
    }

    private static String key(LinkRuleEntry entry) {
        // The NUL separator keeps fields from running together, so source "a" with host "bc" does
        // not collide with source "ab" and host "c". The note is left out of the key.
        return entry.sourcePackage + '\0' + entry.host + '\0' + entry.targetPackage + '\0'
                + entry.urlConversion;
    }

    private static String stringValue(JsonObject object, String key) {
        // Only a JSON string yields a value; a missing key, a number such as 5 or a nested object
        // gives null.
        JsonElement element = object.get(key);
        if (element == null || !element.isJsonPrimitive()
                || !element.getAsJsonPrimitive().isString()) {
            return null;
        }
        return element.getAsString();
    }

    private static Integer integerValue(JsonObject object, String key) {
        JsonElement element = object.get(key);
        if (element == null || !element.isJsonPrimitive()) {
            return null;
        }
        // getAsInt on a non-numeric string or a boolean throws, which becomes null, and importJson
        // then reports an unsupported version.
        try {
            return element.getAsInt();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Checked exception whose message gives the reason an import was rejected; a parse failure
     * keeps Gson's exception as its cause.
     */
    public static final class TransferException extends Exception {
        public TransferException(String message) {
            super(message);
        }

        public TransferException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
