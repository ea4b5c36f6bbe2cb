/*
 * Runs OnlineLinkRuleRepository against a MockWebServer that answers for the GitHub API,
 * raw.githubusercontent.com, the jsDelivr listing and the jsDelivr CDN. It checks what the
 * repository caches, which status it reports, and which candidates it serves. All hosts share one
 * server: the first path segment of a request names the host, and the `served` map decides the
 * answer. The repository reads its base URL once from a system property, so every test must run
 * the server on the port recorded there. Refreshes are asynchronous, so the tests wait with
 * AppStart.settleUntil for a callback result or a timestamp.
 */
package com.renlero.icebridge.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.renlero.icebridge.host.AppStart;
import com.renlero.icebridge.host.StandInDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class OnlineLinkRuleRepositoryTest {
    /** Read by OnlineLinkRuleRepository when its class loads: the prefix of every source URL. */
    private static final String BASE_PROPERTY = "icebridge.online_rules_base";
    /**
     * A tree listing with two rule files, a file outside rules/ and a path that climbs out of
     * rules/. Only the two rule files are expected to count towards the 2 rules reported.
     */
    private static final String GITHUB_TREE = "{\"tree\":[{\"path\":\"rules/shop.json\",\"type\":\"blob\"},"
            + "{\"path\":\"rules/video.json\",\"type\":\"blob\"},{\"path\":\"README.md\",\"type\":\"blob\"},"
            + "{\"path\":\"rules/../x.json\",\"type\":\"blob\"}]}";
    /**
     * One package rule whose tigger list mixes case, a host with a path and a wildcard. Only
     * shop.example.com survives, so unlike normalizeUserHosts this parser drops a host with a path
     * instead of trimming it.
     */
    private static final String SHOP_RULE = "{\"type\":\"pkg\",\"pkg\":\"com.example.shop\","
            + "\"tigger\":[\"Shop.Example.com\",\"evil.com/path\",\"*.example.com\"]}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /** What the server answers: "api.github.com" (tree), "raw.githubusercontent.com/rules/x.json", ... */
    private final Map<String, String> served = Collections.synchronizedMap(new HashMap<>());

    @Before
    public void startServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The lookup key is the first path segment plus the part from /rules/ on, if
                // present. A request to /raw.githubusercontent.com/…/rules/shop.json looks up
                // raw.githubusercontent.com/rules/shop.json, and the tree request looks up just
                // api.github.com.
                String path = request.getRequestUrl().encodedPath();
                int rules = path.indexOf("/rules/");
                // Index 1 is used because the path starts with a slash, which leaves an empty
                // first element after the split.
                String body = served.get(path.split("/")[1] + (rules < 0 ? "" : path.substring(rules)));
                // An unknown key answers 404, so a test takes a source offline just by removing
                // its entry.
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
        // The repository keeps the base it read when its class loaded. The first test therefore
        // picks a free port and records it, and every later test binds that same port so the
        // recorded URLs still reach it.
        String base = System.getProperty(BASE_PROPERTY);
        if (base == null) {
            server.start();
            System.setProperty(BASE_PROPERTY, server.url("/").toString());
        } else {
            server.start(HttpUrl.get(base).port());
        }
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * Runs one explicit refresh and blocks until its callback delivers a Result. The
     * AtomicReference makes the value visible to this thread whichever thread sets it.
     */
    private OnlineLinkRuleRepository.Result refresh() throws InterruptedException {
        AtomicReference<OnlineLinkRuleRepository.Result> result = new AtomicReference<>();
        OnlineLinkRuleRepository.refreshAsync(app, result::set);
        AppStart.settleUntil(() -> result.get() != null);
        return result.get();
    }

    /**
     * Builds an expected host-to-candidates map from strings such as host=pkg1,pkg2.
     */
    private static Map<String, List<String>> rules(String... hostThenTargets) {
        Map<String, List<String>> map = new HashMap<>();
        for (String pair : hostThenTargets) {
            String[] parts = pair.split("=");
            map.put(parts[0], Arrays.asList(parts[1].split(",")));
        }
        return map;
    }

    @Test
    public void goodServerRulesAreCachedWithChecksumAndServed() throws Exception {
        StandInDevice.install();
        served.put("api.github.com", GITHUB_TREE);
        served.put("raw.githubusercontent.com/rules/shop.json", SHOP_RULE);
        served.put("raw.githubusercontent.com/rules/video.json",
                "{\"type\":\"PKG\",\"pkg\":\"com.example.video\",\"tigger\":[\"video.example.com\"]}");

        // Online rules start disabled, so this first call makes no request at all.
        OnlineLinkRuleRepository.maybeRefreshAsync(app);
        assertEquals(0, server.getRequestCount());
        OnlineLinkRuleRepository.setEnabled(app, true);
        OnlineLinkRuleRepository.maybeRefreshAsync(app);
        // lastUpdatedAt becomes non-zero only after a successful refresh, so it serves as the wait
        // condition. The status then reports 2 rules, one for each rule file.
        AppStart.settleUntil(() -> OnlineLinkRuleRepository.lastUpdatedAt(app) != 0);
        assertEquals("已从 GitHub 更新 2 条在线规则", OnlineLinkRuleRepository.lastStatus(app));
        Map<String, List<String>> first = rules("shop.example.com=com.example.shop", "video.example.com=com.example.video");
        // Hosts are lowercased, the path and wildcard hosts of SHOP_RULE are gone, and the
        // uppercase PKG type of the video rule is still accepted.
        assertEquals(first, OnlineLinkRuleRepository.hostCandidates(app));
        // The fetched rules also reach the entries prepared for system_server.
        assertTrue(Arrays.asList(RuleConfigRepository.systemServerEntries(app)).contains("shop.example.com=com.example.shop"));
        // Within the week nothing is fetched again.
        int requests = server.getRequestCount();
        OnlineLinkRuleRepository.maybeRefreshAsync(app);
        AppStart.settle();
        assertEquals(requests, server.getRequestCount());

        // GitHub down: jsDelivr's listing is used, and new packages are added to the cached ones.
        served.remove("api.github.com");
        // The listing nests its files under a rules directory, and a/b.json carries a slash in its
        // name.
        served.put("data.jsdelivr.com", "{\"files\":[{\"type\":\"directory\",\"name\":\"rules\",\"files\":"
                + "[{\"type\":\"file\",\"name\":\"mall.json\"},{\"type\":\"file\",\"name\":\"a/b.json\"}]}]}");
        served.put("cdn.jsdelivr.net/rules/mall.json",
                "{\"type\":\"pkg\",\"pkg\":\"com.example.mall\",\"tigger\":[\"shop.example.com\"]}");
        // Only mall.json is served by the CDN, so the count of 3 includes rules carried over from
        // the cache: SHOP and MALL for shop.example.com, and VIDEO for video.example.com.
        OnlineLinkRuleRepository.Result result = refresh();
        assertTrue(result.message, result.success);
        assertEquals("jsDelivr", result.sourceName);
        assertEquals(3, result.count);
        assertEquals(rules("shop.example.com=com.example.shop,com.example.mall", "video.example.com=com.example.video"),
                OnlineLinkRuleRepository.hostCandidates(app));

        // A cache changed behind the checksum's back is not used; the previous bundle (backup) is.
        app.getSharedPreferences("preferences", 0).edit().putString("online_link_rule_hosts",
                "[{\"host\":\"evil.example.com\",\"packages\":[\"com.evil.app\"]}]").commit();
        // The cache was rewritten without touching its stored checksum. The mismatch makes
        // hostCandidates fall back to the previous bundle, which is the first refresh's result,
        // not the jsDelivr merge.
        assertEquals(first, OnlineLinkRuleRepository.hostCandidates(app));
        assertTrue(OnlineLinkRuleRepository.diagnosticSummary(app).contains("usingBackup=true"));
    }

    @Test
    public void badOrMissingServerLeavesTheCacheAndTheStatusSaysSo() throws Exception {
        // Robolectric gives each test fresh preferences, so this seeded cache has no checksum
        // beside it and is still served at the end.
        SharedPreferences prefs = app.getSharedPreferences("preferences", 0);
        String cache = "[{\"host\":\"shop.example.com\",\"packages\":[\"com.example.shop\"]}]";
        prefs.edit().putString("online_link_rule_hosts", cache).commit();
        // Expected whenever no source gives a usable answer, whether because of a broken file or a
        // server that is down.
        String connectFailed = "在线规则更新失败：无法连接更新源；已继续使用缓存或手动规则";

        // Invalid JSON: a rule file on GitHub, the listing on jsDelivr.
        served.put("api.github.com", GITHUB_TREE);
        served.put("raw.githubusercontent.com/rules/shop.json", SHOP_RULE);
        served.put("raw.githubusercontent.com/rules/video.json", "{\"type\":\"pkg\",");
        served.put("data.jsdelivr.com", "<html>");
        // The GitHub source fails on the truncated video.json even though shop.json is valid, and
        // the jsDelivr listing is not JSON. Neither source succeeds, and the result carries the
        // connection-failure message.
        OnlineLinkRuleRepository.Result result = refresh();
        assertFalse(result.success);
        assertEquals(connectFailed, result.message);

        // Well-formed files without one usable rule.
        served.put("raw.githubusercontent.com/rules/shop.json", "{\"type\":\"url\",\"pkg\":\"com.example.shop\"}");
        served.put("raw.githubusercontent.com/rules/video.json", "{\"type\":\"pkg\",\"pkg\":\"video\",\"tigger\":[\"video.example.com\"]}");
        // Both files now parse but yield nothing: one is a url-type rule, the other a pkg rule
        // whose package is the bare word video. The message differs from the connection failure.
        result = refresh();
        assertEquals("未获取到可用的安全规则；已继续使用缓存或手动规则", result.message);

        // With the server shut down, every source is unreachable.
        server.shutdown();
        result = refresh();
        assertFalse(result.success);
        assertEquals(connectFailed, OnlineLinkRuleRepository.lastStatus(app));
        // None of the failed refreshes touched the seeded cache or set lastUpdatedAt, which is
        // still 0.
        assertEquals(cache, prefs.getString("online_link_rule_hosts", null));
        assertEquals(rules("shop.example.com=com.example.shop"), OnlineLinkRuleRepository.hostCandidates(app));
        assertEquals(0, OnlineLinkRuleRepository.lastUpdatedAt(app));
    }
}
