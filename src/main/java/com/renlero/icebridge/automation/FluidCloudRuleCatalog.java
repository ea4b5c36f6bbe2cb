/*
 * Keeps built-in tables that map web hosts to candidate app packages, and turns web links into
 * app-specific deep links. The static block freezes the host-to-packages table, derives a
 * first-choice package per host, and gives a fixed set of packages one shared handoff summary.
 * builtInRuleEntries joins these tables into one entry per host and package pair. rewriteForTarget
 * checks the link's scheme and lowercased host, then passes it to a per-host branch that builds a
 * custom-scheme URI only when the caller's target package is one that branch serves; in every
 * other case the original URI comes back.
 */
package com.renlero.icebridge.automation;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class FluidCloudRuleCatalog {
    /**
     * Host to ordered, de-duplicated candidate packages; the map and each list are unmodifiable
     * once the static block has run.
     */
    private static final Map<String, List<String>> HOST_TO_PACKAGES;
    /**
     * First candidate of each host; a host whose candidate list is empty gets no entry.
     */
    private static final Map<String, String> HOST_TO_PACKAGE;
    /**
     * Package name to handoff summary; membership alone decides whether builtInRuleEntries reports
     * a fixed deep link for that package.
     */
    private static final Map<String, String> HANDOFF_SUMMARIES;
    static {
        // A LinkedHashMap, so the frozen tables keep host insertion order.
        LinkedHashMap<String, List<String>> rules = new LinkedHashMap<>();

        HOST_TO_PACKAGES = immutableCandidates(rules);
        Map<String, String> packages = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : HOST_TO_PACKAGES.entrySet()) {
            // Empty lists are skipped so get(0) cannot throw; the first candidate becomes the
            // default package for that host.
            if (!entry.getValue().isEmpty()) packages.put(entry.getKey(), entry.getValue().get(0));
        }
        HOST_TO_PACKAGE = Collections.unmodifiableMap(packages);

        Map<String, String> summaries = new LinkedHashMap<>();
        for (String packageName : new String[] {
                "com.ylmf.androidclient", "com.mfcloudcalculate.networkdisk", "com.alibaba.wireless",
                "com.jingdong.app.mall", "com.quark.browser", "com.kurogame.kjq", "com.smile.gifmaker",
                "com.taobao.taobao", "com.taobao.idlefish", "com.baidu.netdisk", "com.baidu.tieba",
                "com.mihoyo.hyperion", "com.sankuai.meituan", "com.sankuai.meituan.takeoutnew", "com.alicloud.databox"
        }) {
            // Every listed package gets the same summary string.
            summaries.put(packageName, "\u5df2\u5bfc\u5165\u6d41\u4e91\u4f53\u517c\u5bb9\u6df1\u94fe\u8f6c\u6362");
        }
        HANDOFF_SUMMARIES = Collections.unmodifiableMap(summaries);
    }

    private FluidCloudRuleCatalog() {}

    public static Map<String, String> builtInHostMappings() {
        return HOST_TO_PACKAGE;
    }

    public static Map<String, List<String>> builtInHostCandidates() {
        return HOST_TO_PACKAGES;
    }

    /**
     * Builds a new list on each call, with one entry per host and candidate pair in
     * host-then-candidate order, all tagged built_in. A package with a summary gets
     * fixed_deep_link and its summary; any other package gets none and an empty string.
     */
    public static List<LinkRuleEntry> builtInRuleEntries() {
        List<LinkRuleEntry> entries = new ArrayList<>();
        for (Map.Entry<String, List<String>> rule : HOST_TO_PACKAGES.entrySet()) {
            for (String packageName : rule.getValue()) {
                boolean hasDeepLink = HANDOFF_SUMMARIES.containsKey(packageName);
                entries.add(new LinkRuleEntry(rule.getKey(), packageName, "built_in",
                        hasDeepLink ? "fixed_deep_link" : "none",
                        hasDeepLink ? HANDOFF_SUMMARIES.get(packageName) : ""));
            }
        }
        return Collections.unmodifiableList(entries);
    }

    /**
     * Returns null for a package that has no handoff summary.
     */
    public static String handoffSummary(String packageName) {
        return HANDOFF_SUMMARIES.get(packageName);
    }

    /**
     * Null inputs, non-web schemes and links without a host come back unchanged. Branches are
     * tried in order and the first matching host wins; isHost also accepts subdomains. Any
     * exception thrown while building a deep link falls back to the source URI.
     */
    public static Uri rewriteForTarget(Uri source, String targetPackage) {
        if (source == null || targetPackage == null || !isWeb(source)) return source;
        String host = normalizedHost(source);
        if (host == null) return source;
        try {
            if (isHost(host, "115.com") || isHost(host, "115cdn.com")) {
                // The fragment is removed before the whole link is percent-encoded into the deep
                // link.
                return onlyFor(targetPackage, "com.ylmf.androidclient",
                        "oof.disk://openurl/" + Uri.encode(stripFragment(source).toString()), source);
            }
            if (isHost(host, "123pan.com") || isHost(host, "123pan.cn")) return share123(source, targetPackage);
            if (isHost(host, "1688.com")) return onlyFor(targetPackage, "com.alibaba.wireless",
                    "wireless1688://ma.m.1688.com/plugin?url=" + Uri.encode(source.toString()), source);
            // The source is placed unencoded inside a single-quoted JSON-like string, and then the
            // whole params value is encoded.
            if (isHost(host, "jd.com") || isHost(host, "3.cn")) return onlyFor(targetPackage,
                    "com.jingdong.app.mall", "openapp.jdmobile://virtual?params=" + Uri.encode(
                            "{'category':'jump','des':'m','url':'" + source + "'}"), source);
            if (isHost(host, "pan.quark.cn")) return onlyFor(targetPackage, "com.quark.browser",
                    "qklink://www.uc.cn/b20b84fd735a8dd3f7541129bacc4e9a?action=open_url&url="
                            + Uri.encode(source.toString()), source);
            // Uses the postId query value; a link without that parameter stays unchanged.
            if (isHost(host, "kurobbs.com")) return queryLink(source, targetPackage,
                    "com.kurogame.kjq", "postId", "kjq://home/post/postDetail?postId=");
            if (isHost(host, "kuaishou.com")) return onlyFor(targetPackage, "com.smile.gifmaker",
                    "kwai://webview?url=" + Uri.encode(source.toString()), source);
            if (isHost(host, "tb.cn")) return taobaoLink(source, targetPackage);
            if (isHost(host, "pan.baidu.com")) return baiduPanLink(source, targetPackage);
            // Takes the path segment after /p/; for example, path /p/123/x gives tid 123.
            if (isHost(host, "tieba.baidu.com")) return pathLink(source, targetPackage,
                    "com.baidu.tieba", "/p/", "com.baidu.tieba://unidispatch/pb?tid=");
            if (isHost(host, "miyoushe.com")) return onlyFor(targetPackage, "com.mihoyo.hyperion",
                    "mihoyobbs://webview?link=" + Uri.encode(source.toString()), source);
            if (isHost(host, "dpurl.cn")) return meituanLink(source, targetPackage);
            if (isHost(host, "alipan.com")) return aliPanLink(source, targetPackage);
        } catch (Throwable ignored) {
            return source;
        }
        return source;
    }

    /**
     * The share code comes from the segment after /123pan/, or else after /s/. A missing pwd
     * yields an empty sharePwd rather than dropping the key; for example, path /s/abc with pwd=9
     * gives shareKey abc and sharePwd 9.
     */
    private static Uri share123(Uri source, String targetPackage) {
        String code = segmentAfter(source, "/123pan/");
        if (code == null) code = segmentAfter(source, "/s/");
        if (code == null) return source;
        return onlyFor(targetPackage, "com.mfcloudcalculate.networkdisk",
                "pan://umeng.com/share/list?sharePwd="
                        + Uri.encode(nullToEmpty(source.getQueryParameter("pwd")))
                        + "&_sdk_=umeng&action=share_list&shareKey=" + Uri.encode(code), source);
    }

    /**
     * Each of two packages gets its own deep link wrapping the encoded source, and any other
     * target keeps the source.
     */
    private static Uri taobaoLink(Uri source, String targetPackage) {
        if ("com.taobao.taobao".equals(targetPackage)) {
            return Uri.parse("tbopen://m.taobao.com/tbopen/index.html?h5Url="
                    + Uri.encode(source.toString()));
        }
        if ("com.taobao.idlefish".equals(targetPackage)) {
            return Uri.parse("fleamarket://2.taobao.com/onepiece?h5Url="
                    + Uri.encode(source.toString()));
        }
        return source;
    }

    private static Uri baiduPanLink(Uri source, String targetPackage) {
        // Matches the first "/1" anywhere in the path and drops those two characters, so path
        // /1abc gives surl abc.
        String shareId = segmentAfter(source, "/1");
        if (shareId == null || !"com.baidu.netdisk".equals(targetPackage)) return source;
        String value = "bdnetdisk://n/action.SHARE_LINK?m_n_v=8.3.0&surl=" + Uri.encode(shareId);
        String password = source.getQueryParameter("pwd");
        // The password is appended only when pwd is present and non-empty.
        if (password != null && !password.isEmpty()) value += "&pwd=" + Uri.encode(password);
        return Uri.parse(value);
    }

    /**
     * Like taobaoLink, two target packages each get their own wrapper URI around the encoded
     * source.
     */
    private static Uri meituanLink(Uri source, String targetPackage) {
        if ("com.sankuai.meituan".equals(targetPackage)) {
            return Uri.parse("imeituan://www.meituan.com/web?notitlebar=1&url="
                    + Uri.encode(source.toString()));
        }
        if ("com.sankuai.meituan.takeoutnew".equals(targetPackage)) {
            return Uri.parse("meituanwaimai://waimai.meituan.com/browser?inner_url="
                    + Uri.encode(source.toString()));
        }
        return source;
    }

    private static Uri aliPanLink(Uri source, String targetPackage) {
        // Records which prefix matched; /s/ is tried first, so a path containing both forms uses
        // /s/.
        boolean sharePath = true;
        String shareId = segmentAfter(source, "/s/");
        if (shareId == null) {
            sharePath = false;
            shareId = segmentAfter(source, "/t/");
        }
        if (shareId == null || !"com.alicloud.databox".equals(targetPackage)) return source;
        // /s/ links open the share route, /t/ links the friend-share route.
        String value = sharePath
                ? "smartdrive://share/browse?shareId=" + Uri.encode(shareId)
                : "smartdrive://friendshare/browse?shareId=" + Uri.encode(shareId);
        // Only a non-empty pwd adds sharePwd.
        String password = source.getQueryParameter("pwd");
        if (password != null && !password.isEmpty()) {
            value += "&sharePwd=" + Uri.encode(password);
        }
        return Uri.parse(value);
    }

    /**
     * Looks up the named query parameter; when it is absent the source is returned, otherwise its
     * encoded value is appended to prefix.
     */
    private static Uri queryLink(Uri source, String targetPackage, String targetPackageName,
                                 String query, String prefix) {
        String value = source.getQueryParameter(query);
        return value == null ? source : onlyFor(targetPackage, targetPackageName,
                prefix + Uri.encode(value), source);
    }

    /**
     * Path counterpart of queryLink: it uses segmentAfter with before instead of a query
     * parameter.
     */
    private static Uri pathLink(Uri source, String targetPackage, String targetPackageName,
                                String before, String prefix) {
        String value = segmentAfter(source, before);
        return value == null ? source : onlyFor(targetPackage, targetPackageName,
                prefix + Uri.encode(value), source);
    }

    /**
     * Exact, case-sensitive package comparison; on a mismatch the fallback, which callers pass as
     * the source, is returned.
     */
    private static Uri onlyFor(String targetPackage, String requiredPackage, String deepLink,
                               Uri fallback) {
        return requiredPackage.equals(targetPackage) ? Uri.parse(deepLink) : fallback;
    }

    /**
     * Returns the text after the first occurrence of prefix, up to the next slash. It returns null
     * if prefix is absent or that text is empty; for example, /a/s/xyz/more with /s/ gives xyz,
     * and a path ending in /s/ gives null.
     */
    private static String segmentAfter(Uri source, String prefix) {
        String path = source.getPath();
        if (path == null) return null;
        int start = path.indexOf(prefix);
        if (start < 0) return null;
        String value = path.substring(start + prefix.length());
        int slash = value.indexOf('/');
        if (slash >= 0) value = value.substring(0, slash);
        return value.isEmpty() ? null : value;
    }

    private static Uri stripFragment(Uri source) {
        return source.buildUpon().fragment(null).build();
    }

    /**
     * The scheme comparison ignores case; a null scheme fails both checks.
     */
    private static boolean isWeb(Uri source) {
        String scheme = source.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Lowercased with the root locale, so host matching does not depend on the device language.
     */
    private static String normalizedHost(Uri source) {
        String host = source.getHost();
        return host == null ? null : host.toLowerCase(Locale.ROOT);
    }

    /**
     * Suffix match on a dot boundary: for suffix a.com, both a.com and x.a.com match, but xa.com
     * does not.
     */
    private static boolean isHost(String host, String suffix) {
        return suffix.equals(host) || host.endsWith("." + suffix);
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Adds the package to each non-null host's list, creating the list on first use and skipping
     * duplicates; a null package or null host array does nothing.
     */
    private static void putHosts(Map<String, List<String>> rules, String packageName, String... hosts) {
        if (packageName == null || hosts == null) return;
        for (String host : hosts) {
            if (host == null) continue;
            List<String> packages = rules.get(host);
            if (packages == null) {
                packages = new ArrayList<>();
                rules.put(host, packages);
            }
            if (!packages.contains(packageName)) packages.add(packageName);
        }
    }

    /**
     * Copies each list through a LinkedHashSet to drop duplicates while keeping first-seen order,
     * then wraps the lists and the map as unmodifiable, so later changes to the input maps do not
     * reach the result.
     */
    private static Map<String, List<String>> immutableCandidates(Map<String, List<String>> rules) {
        LinkedHashMap<String, List<String>> immutable = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : rules.entrySet()) {
            LinkedHashSet<String> packages = new LinkedHashSet<>(entry.getValue());
            immutable.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<>(packages)));
        }
        return Collections.unmodifiableMap(immutable);
    }
}
