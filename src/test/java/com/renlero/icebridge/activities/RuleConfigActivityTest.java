/*
 * Tests the rule configuration page. It adds a rule through the editor, saves it, checks the
 * counts and status text, opens the effective rules dialog, and reopens an edited rule. Imports
 * and exports go through Docs, a DocumentsProvider backed by a temporary folder registered under
 * the "t1.test.documents" authority. The import helper writes a file into that folder and answers
 * the page's open-document request with that document's URI. The export tests answer the tree
 * picker with a tree URI, once under Docs and once under an authority no provider serves. tap()
 * always taps in the front window and settles afterwards, so each step sees the dialog or page the
 * previous step left.
 */
package com.renlero.icebridge.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import com.renlero.icebridge.automation.LinkRuleEntry;
import com.renlero.icebridge.automation.RuleConfigRepository;
import com.renlero.icebridge.host.AppStart;
import com.renlero.icebridge.host.ScreenText;
import com.renlero.icebridge.host.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The rule configuration page, its editor, effective rules, import and export. */
@RunWith(RobolectricTestRunner.class)
public class RuleConfigActivityTest {
    /**
     * Authority under which Docs is registered; document and tree URIs for import and export are
     * built from it.
     */
    private static final String DOCS = "t1.test.documents";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void savedRuleIsListedWithCountsAndInEffectiveRules() throws Exception {
        StandInDevice.install();
        RuleConfigActivity activity = open();
        // The page starts with no target apps that have rules.
        assertTrue(ScreenText.of(activity).contains("已有规则的目标应用（0）"));

        tap(activity, "+");
        // Searches for the app, picks it, types a host into the editor, closes the editor with 保存,
        // and stores everything with 保存规则.
        tap(activity, "搜索应用或包名=shop");
        tap(activity, "shop");
        assertTrue(ScreenText.ofDialog().contains("编辑shop"));
        tap(activity, "域名或 URL，每行一个=https://shop.example.com/item");
        tap(activity, "保存");
        tap(activity, "保存规则");

        List<String> shown = ScreenText.of(activity);
        assertTrue(shown.toString(), shown.containsAll(List.of("已有规则的目标应用（1）", "shop",
                "1 条规则 · 1 个域名 · 1 个发起端", "已保存 1 个生效域名；规则会在后续跳转中使用。")));
        // Each rule is described as "source host target source conversion note". The source
        // package is "*", the rule is manual with conversion "none", and the empty note leaves the
        // trailing space.
        assertEquals(List.of("* shop.example.com com.example.shop manual none "), describe(RuleConfigRepository.sourceRuleEntries(app)));

        // The effective rules dialog lists the saved host and describes it as a general rule to
        // shop that keeps HTTP(S) URLs and was set by hand.
        tap(activity, "查看生效规则");
        List<String> effective = ScreenText.ofDialog();
        assertTrue(effective.toString(), effective.containsAll(List.of("当前生效规则（1）", "shop.example.com",
                "通用规则 → shop · 保留 HTTP(S) URL · 手动")));
        tap(activity, "关闭");

        // An edited saved rule, reopened before saving, shows only as edited.
        tap(activity, "shop");
        tap(activity, "域名或 URL，每行一个=shop2.example.com");
        tap(activity, "保存");
        tap(activity, "shop");
        List<String> editor = ScreenText.ofDialog();
        assertTrue(editor.contains("规则 1 · 目标：com.example.shop"));
        // The edit replaced rule 1 in place; a second rule for the same target would mean the edit
        // had been added as a new rule.
        assertFalse(editor.contains("规则 2 · 目标：com.example.shop"));
    }

    @Test
    public void importMergesABadFileIsRejectedAndExportWrites() throws Exception {
        StandInDevice.install();
        // Docs reads this static field, because Robolectric creates the provider instance itself.
        Docs.dir = Files.createTempDirectory("t1-docs").toFile();
        ProviderInfo info = new ProviderInfo();
        info.authority = DOCS;
        info.exported = true;
        info.grantUriPermissions = true;
        // Reading and writing need MANAGE_DOCUMENTS, and grantUriPermissions lets the picked URIs
        // be handed to the page.
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(Docs.class).create(info);
        // One manual rule is saved before the page opens, so importing one rule gives a total of
        // two.
        RuleConfigRepository.saveSourceRules(app, List.of(
                new LinkRuleEntry("*", "shop.example.com", StandInDevice.SHOP, "manual", "none", "")));
        RuleConfigActivity activity = open();

        // A valid transfer file: format "icebridge-rules", version 1, with one rule that has a
        // host, a package and a note.
        importFile(activity, "valid.json", "{\"format\":\"icebridge-rules\",\"version\":1,\"rules\":"
                + "[{\"host\":\"mall.example.com\",\"package\":\"com.example.mall\",\"note\":\"n\"}]}");
        assertTrue(ScreenText.of(activity).containsAll(List.of("已导入 1 条规则；当前共 2 条手动规则", "已有规则的目标应用（2）")));
        List<String> rules = describe(RuleConfigRepository.manualRuleEntriesForTransfer(app));
        assertEquals(2, rules.size());

        // An empty file is rejected with a status line. The rule list is compared with the one
        // read before, to show it is unchanged.
        importFile(activity, "empty.json", "");
        assertTrue(ScreenText.of(activity).contains("导入失败：规则文件无效（TransferException: 文件为空）"));
        assertEquals(rules, describe(RuleConfigRepository.manualRuleEntriesForTransfer(app)));

        tap(activity, "导出规则");
        // Export first asks for a folder with the document tree picker, and the test answers with
        // a tree under Docs.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri(DOCS, "tree")));
        AppStart.settle();
        assertTrue(ScreenText.of(activity).contains("已导出手动规则"));

        // A folder where the file cannot be created fails with a status, not a crash.
        tap(activity, "导出规则");
        pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri("t1.test.missing", "tree")));
        AppStart.settle();
        assertTrue(ScreenText.of(activity).toString(), ScreenText.of(activity).stream().anyMatch(t -> t.startsWith("导出失败：无法写入目录")));
    }

    private RuleConfigActivity open() throws InterruptedException {
        RuleConfigActivity activity = Robolectric.buildActivity(RuleConfigActivity.class).setup().get();
        AppStart.settle();
        return activity;
    }

    /** Writes the document and picks it through the import action. */
    private static void importFile(RuleConfigActivity activity, String name, String text) throws Exception {
        // The file name doubles as the document ID, which Docs.openDocument resolves inside dir.
        Files.write(new File(Docs.dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
        tap(activity, "导入规则");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // Import asks for a single document, not a tree.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildDocumentUri(DOCS, name)));
        AppStart.settle();
    }

    private static List<String> describe(List<LinkRuleEntry> entries) {
        List<String> out = new ArrayList<>();
        for (LinkRuleEntry e : entries) {
            // Fields are joined with single spaces in a fixed order, so a whole rule can be
            // compared as one string.
            out.add(e.sourcePackage + " " + e.host + " " + e.targetPackage + " " + e.source + " "
                    + e.urlConversion + " " + e.note);
        }
        return out;
    }

    /** Taps what shows the text (the dialog showing first), as AppStart's -Dtap does. */
    private static void tap(Activity activity, String text) throws InterruptedException {
        assertTrue(text, ScreenText.tap(ScreenText.front(activity), text));
        AppStart.settle();
    }

    /** A documents provider over a folder: the picked import files and the export tree. */
    public static class Docs extends DocumentsProvider {
        /**
         * The folder behind every document ID; it must be set before the provider is created and
         * used.
         */
        static File dir;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            // Root and document queries return empty cursors with only an ID column; these tests
            // only open and create documents.
            return new MatrixCursor(new String[]{DocumentsContract.Root.COLUMN_ROOT_ID});
        }

        @Override
        public Cursor queryDocument(String documentId, String[] projection) {
            return new MatrixCursor(new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID});
        }

        @Override
        public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
            // Children are answered the same way as a document: an empty cursor.
            return queryDocument(parentId, projection);
        }

        @Override
        public boolean isChildDocument(String parentId, String documentId) {
            // Every document counts as a child of any tree, so documents created under the picked
            // tree are accepted.
            return true;
        }

        @Override
        public String createDocument(String parentId, String mimeType, String displayName) {
            // The display name is used as the document ID, so an exported file lands in dir under
            // the name the page chose.
            return displayName;
        }

        @Override
        public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
                throws FileNotFoundException {
            // Opens the file in dir with the mode string converted to flags, so "r" gives a
            // read-only descriptor and "w" a writable one.
            return ParcelFileDescriptor.open(new File(dir, documentId), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
