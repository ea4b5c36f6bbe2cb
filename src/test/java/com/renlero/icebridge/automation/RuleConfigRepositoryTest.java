/*
 * Checks three things in RuleConfigRepository: host normalisation, how manual source rules are
 * stored, and how candidate lists per host are merged from manual rules, a legacy mapping and the
 * online cache. The online cache and the legacy mapping are written straight into the preferences
 * file, so the merge is tested without a network.
 */
package com.renlero.icebridge.automation;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.renlero.icebridge.host.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RuleConfigRepositoryTest {
    private static final String SHOP = StandInDevice.SHOP;
    private static final String MALL = StandInDevice.MALL;
    private static final String VIDEO = StandInDevice.VIDEO;

    @Test
    public void hostsAreNormalisedAndManualRulesComeBeforeOnlineOnes() {
        Application app = RuntimeEnvironment.getApplication();
        StandInDevice.install();
        // Separators include the full-width comma and semicolon and newlines. Schemes, paths,
        // queries, fragments and a leading dot are stripped and case is folded. example.com:8080,
        // localhost and a_b.com are dropped, and the repeated shop.example.com keeps only its
        // first position.
        assertEquals(Arrays.asList("shop.example.com", "mall.example.com", "video.example.com"),
                RuleConfigRepository.normalizeUserHosts("HTTPS://Shop.Example.com/item?x=1，.Mall.EXAMPLE.com；"
                        + "example.com:8080\nlocalhost;a_b.com;//video.example.com/v#t;shop.example.com"));

        // Saving rewrites the entries. The first becomes a manual rule for every source (*) with
        // its host normalised, although it was passed as online. The entry whose source is bad and
        // the localhost entry are dropped.
        RuleConfigRepository.saveSourceRules(app, Arrays.asList(
                new LinkRuleEntry("HTTPS://Shop.Example.com/x", SHOP, "online", "none", ""),
                new LinkRuleEntry("com.tencent.mm", "video.example.com", MALL, "manual", "none", ""),
                new LinkRuleEntry("bad", "video.example.com", MALL, "manual", "none", ""),
                new LinkRuleEntry("localhost", MALL, "manual", "none", "")));
        assertEquals(Arrays.asList(
                        new LinkRuleEntry("*", "shop.example.com", SHOP, "manual", "none", ""),
                        new LinkRuleEntry("com.tencent.mm", "video.example.com", MALL, "manual", "none", "")),
                RuleConfigRepository.sourceRuleEntries(app));
        // The online cache as a refresh stores it, and a legacy host mapping from an older version.
        app.getSharedPreferences("preferences", 0).edit()
                .putString("online_link_rule_hosts", "[{\"host\":\"shop.example.com\",\"packages\":"
                        + "[\"com.example.mall\",\"com.example.absent\",\"com.example.shop\"]},"
                        + "{\"host\":\"video.example.com\",\"packages\":[\"com.example.video\"]}]")
                .putString("custom_url_mappings", "Video.Example.com=com.example.shop").commit();

        // Without a source app, shop.example.com lists the manual SHOP rule first and then the
        // online packages in cache order minus the duplicate SHOP. com.example.absent stays
        // although it is not installed. For video.example.com the legacy mapping puts SHOP ahead
        // of the online VIDEO, and the com.tencent.mm rule for MALL is left out.
        assertEquals(candidates("shop.example.com", Arrays.asList(SHOP, MALL, "com.example.absent"),
                        "video.example.com", Arrays.asList(SHOP, VIDEO)),
                RuleConfigRepository.effectiveHostCandidates(app, null));
        // A source app's own rules go first; rules of other source apps are left out.
        assertEquals(candidates("video.example.com", Arrays.asList(MALL, SHOP, VIDEO),
                        "shop.example.com", Arrays.asList(SHOP, MALL, "com.example.absent")),
                RuleConfigRepository.effectiveHostCandidates(app, "com.tencent.mm"));
        // system_server gets every source's candidates, installed targets only.
        assertEquals(Arrays.asList("shop.example.com=com.example.shop,com.example.mall",
                        "video.example.com=com.example.mall,com.example.shop,com.example.video"),
                Arrays.asList(RuleConfigRepository.systemServerEntries(app)));
    }

    /**
     * Builds an expected two-host map. Map.equals ignores key order, so only the order inside each
     * list is asserted, not which host comes first.
     */
    private static Map<String, List<String>> candidates(String host1, List<String> targets1,
                                                        String host2, List<String> targets2) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        map.put(host1, targets1);
        map.put(host2, targets2);
        return map;
    }
}
