/*
 * Checks the JSON export and import of manual rules in RuleConfigTransfer, the limits that import
 * enforces, and the transfer helpers of RuleConfigRepository. The round trip saves, reads back for
 * transfer, exports, clears all preferences, imports and merges, and must end with the same manual
 * rules. Each rejection is matched by the exact message of its TransferException.
 */
package com.renlero.icebridge.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renlero.icebridge.host.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RuleConfigTransferTest {
    @Test
    public void exportThenImportGivesTheSameManualRules() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RuleConfigRepository.saveSourceRules(app, Arrays.asList(
                new LinkRuleEntry("com.tencent.mm", "shop.example.com", StandInDevice.SHOP,
                        "manual", "fixed_deep_link", "from chat"),
                new LinkRuleEntry("https://Video.Example.com/v", StandInDevice.VIDEO, "manual", "none", "")));
        List<LinkRuleEntry> saved = RuleConfigRepository.manualRuleEntriesForTransfer(app);
        assertEquals(2, saved.size());
        // An online entry is added to the export input to show that exportJson writes only manual
        // rules: 3 entries go in and 2 rules come out.
        List<LinkRuleEntry> withOnline = new ArrayList<>(saved);
        withOnline.add(new LinkRuleEntry("mall.example.com", StandInDevice.MALL, "online", "none", ""));

        String json = RuleConfigTransfer.exportJson(withOnline);
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        // These are the envelope values that import checks: format icebridge-rules and version 1.
        assertEquals("icebridge-rules", root.get("format").getAsString());
        assertEquals(1, root.get("version").getAsInt());
        assertEquals(2, root.getAsJsonArray("rules").size());

        // Clearing every preference means the merge starts from no rules, so matching saved proves
        // that import and merge alone restored them.
        app.getSharedPreferences("preferences", 0).edit().clear().commit();
        List<LinkRuleEntry> imported = RuleConfigTransfer.importJson(json);
        // Import alone reproduces the entries, including the com.tencent.mm source,
        // fixed_deep_link and the note.
        assertEquals(saved, imported);
        RuleConfigRepository.mergeImportedManualRules(app, imported);
        assertEquals(saved, RuleConfigRepository.manualRuleEntriesForTransfer(app));
        // The merged rule takes effect: it is the first candidate for its host when com.tencent.mm
        // is the source.
        assertEquals(StandInDevice.SHOP,
                RuleConfigRepository.effectiveHostCandidates(app, "com.tencent.mm").get("shop.example.com").get(0));
    }

    /**
     * Wraps already rendered rule objects in the file envelope. version is written raw, so passing
     * a quoted value tests a string version.
     */
    private static String file(Object version, List<String> rules) {
        return "{\"format\":\"icebridge-rules\",\"version\":" + version + ",\"rules\":[" + String.join(",", rules) + "]}";
    }

    /**
     * Host and note are spliced into the JSON without escaping, so callers pass values free of
     * quotes and backslashes.
     */
    private static String rule(String host, String note) {
        return "{\"host\":\"" + host + "\",\"package\":\"com.example.shop\",\"note\":\"" + note + "\"}";
    }

    /**
     * Passes only if import throws TransferException with exactly this message; a file that is
     * accepted fails the test.
     */
    private static void assertRejected(String expected, String json) {
        try {
            RuleConfigTransfer.importJson(json);
            fail("accepted: " + expected);
        } catch (RuleConfigTransfer.TransferException e) {
            assertEquals(expected, e.getMessage());
        }
    }

    @Test
    public void importRejectsBadFilesAndHoldsItsLimits() throws Exception {
        assertRejected("文件为空", "  \n");
        // The 1 MB limit counts UTF-8 bytes: 350,000 three-byte characters are over it.
        assertRejected("文件超过 1 MB 限制", file(1, Arrays.asList(rule("a.com", "汉".repeat(350_000)))));
        assertRejected("JSON 格式无效", "{\"format\":");
        assertRejected("根节点必须是 JSON 对象", "[]");
        assertRejected("不是 IceBridge 规则文件", "{\"format\":\"other\",\"version\":1,\"rules\":[]}");
        assertRejected("不支持的规则文件版本", file(2, new ArrayList<>()));
        assertRejected("缺少 rules 数组", "{\"format\":\"icebridge-rules\",\"version\":1}");
        assertRejected("规则项必须是对象", file(1, Arrays.asList("\"shop.example.com\"")));
        // localhost fails host validation and gets the shared invalid-rule message.
        assertRejected("规则包含无效的域名、包名或转换配置", file(1, Arrays.asList(rule("localhost", ""))));
        // A 265-character host (60 + 1 + 200 + 1 + 3) with a 200-character middle label gets the
        // same message. It exceeds both DNS limits, 63 characters per label and 253 per name.
        assertRejected("规则包含无效的域名、包名或转换配置",
                file(1, Arrays.asList(rule("a".repeat(60) + "." + "b".repeat(200) + ".com", ""))));

        List<String> many = new ArrayList<>();
        // 769 copies of one host give only one distinct host, so this trips the rule-count limit,
        // not the host limit.
        for (int i = 0; i < 769; i++) many.add(rule("shop.example.com", ""));
        assertRejected("规则数量超过限制", file(1, many));
        List<String> hosts = new ArrayList<>();
        // 96 distinct hosts are accepted; adding h96 as the 97th trips the host-count limit.
        for (int i = 0; i < 96; i++) hosts.add(rule("h" + i + ".example.com", ""));
        assertEquals(96, RuleConfigTransfer.importJson(file(1, hosts)).size());
        hosts.add(rule("h96.example.com", ""));
        assertRejected("域名数量超过限制", file(1, hosts));

        // A numeric string version passes; duplicates keep the first note; notes are cut to 160.
        List<LinkRuleEntry> kept = RuleConfigTransfer.importJson(file("\"1\"", Arrays.asList(
                rule("Shop.Example.com", "first"), rule("shop.example.com", "second"),
                rule("mall.example.com", "n".repeat(200)))));
        // Shop.Example.com and shop.example.com collapse into one rule that keeps the note first,
        // which leaves 2 rules.
        assertEquals(2, kept.size());
        // An imported rule without a source gets *, is stored as manual with none, and has its
        // host lowercased.
        assertEquals(new LinkRuleEntry("*", "shop.example.com", "com.example.shop", "manual", "none", "first"), kept.get(0));
        // The 200-character note comes back cut to 160 characters.
        assertEquals(160, kept.get(1).note.length());
    }
}
