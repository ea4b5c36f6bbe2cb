/*
 * Builds the Compose screen where the user edits link-routing rules grouped by target app, imports
 * or exports them, pulls online rules and views the effective set. RuleConfigPage holds all screen
 * state: the editable drafts seeded from stored source rules, the installed-app list loaded off
 * the main thread, the dialog flags, and two version counters that decide when effective rules are
 * re-read from RuleConfigRepository. Drafts change only in memory through the target picker and
 * the per-target editor until save() turns them into LinkRuleEntry rows and reloads them from
 * storage. Import and export results reach the page through a listener registered on the activity
 * while the page is composed. Imports run read, parse and merge stages in coroutines, and each
 * stage reports its own failure to the status line and to LinkAutomationDiagnostics.
 */
@file:JvmName("MiuixRuleConfigScreen")

package com.renlero.icebridge.ui

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.ImageView
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.renlero.icebridge.activities.RuleConfigActivity
import com.renlero.icebridge.automation.LinkAutomationDiagnostics
import com.renlero.icebridge.automation.LinkRuleEntry
import com.renlero.icebridge.automation.OnlineLinkRuleRepository
import com.renlero.icebridge.automation.RuleConfigRepository
import com.renlero.icebridge.automation.RuleConfigTransfer
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Scaffold
import top.yukonga.miuix.kmp.basic.TextField
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Replaces the activity's whole content with the rule page inside MiuixTheme, so any view set
 * earlier is discarded.
 */
fun install(activity: RuleConfigActivity) {
    activity.setContent { MiuixTheme { RuleConfigPage(activity) } }
}

@Composable
fun RuleConfigPage(activity: RuleConfigActivity) {
    // Seeded once per composition from the stored source rules, with one EditableRule per stored
    // entry; later changes to storage reach it only through the explicit reloads in save() and the
    // import path.
    val drafts = remember {
        mutableStateOf(RuleConfigRepository.sourceRuleEntries(activity).map { EditableRule.from(it) })
    }
    // Incremented after each online pull finishes; together with savedVersion it keys the
    // `effective` recomputation, so storage is re-read only when one of them changes.
    val refreshVersion = remember { mutableIntStateOf(0) }
    // Incremented after a save or a successful import.
    val savedVersion = remember { mutableIntStateOf(0) }
    // A non-null package opens the editor dialog for that target; setting it back to null closes
    // the dialog.
    val editingTarget = remember { mutableStateOf<String?>(null) }
    val showTargetPicker = remember { mutableStateOf(false) }
    val showEffectiveRules = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    // Every action below overwrites this single status line, so only the latest result stays
    // visible.
    val status = remember { mutableStateOf("规则按目标应用显示；填写域名或 HTTP(S) URL 后保存") }
    val deviceApps = remember { mutableStateOf<List<DeviceRuleApp>>(emptyList()) }
    // Starts true so the target picker shows a loading message instead of an empty list until the
    // installed-app scan ends.
    val deviceAppsLoading = remember { mutableStateOf(true) }

    // Scans installed apps on the IO dispatcher once per activity; after withContext returns, both
    // state writes happen back on the composition's dispatcher.
    LaunchedEffect(activity) {
        deviceApps.value = withContext(Dispatchers.IO) { loadInstalledRuleApps(activity) }
        deviceAppsLoading.value = false
    }

    // Lookup from package name to app for labels and filtering; if a package occurs twice,
    // associateBy keeps the last one.
    val appsByPackage = remember(deviceApps.value) {
        deviceApps.value.associateBy { it.packageName }
    }
    // Only the two counters key this, so draft edits never change the effective list until they
    // are saved.
    val effective = remember(refreshVersion.intValue, savedVersion.intValue) {
        RuleConfigRepository.effectiveRuleEntries(activity)
    }
    // The stored source rules stand in drafts, edited or deleted until the next save, so the rule
    // list and the editor add only the other effective entries (online and host-only rules).
    val otherEffective = remember(effective) {
        // List minus Set removes every entry equal to a stored source rule, so the match depends
        // on LinkRuleEntry equality.
        effective - RuleConfigRepository.sourceRuleEntries(activity).toSet()
    }
    // Collects trimmed target packages from drafts and effective entries and keeps only installed
    // ones, so rules for missing apps stay in drafts but get no row; e.g. " com.a " and "com.a"
    // collapse into one entry. The list is sorted by lowercase label, then by package. It stays
    // empty until the app scan finishes, because appsByPackage is empty before that.
    val targets = remember(drafts.value, effective, appsByPackage) {
        (drafts.value.map { it.targetPackage.trim() } + effective.map { it.targetPackage.trim() })
            .filter { pkg -> pkg.isNotEmpty() && appsByPackage.containsKey(pkg) }
            .distinct()
            .sortedWith(compareBy<String> { appsByPackage[it]?.label?.lowercase(Locale.ROOT) ?: it }.thenBy { it })
    }
    // Bound to this composition, so import and export coroutines are cancelled when the page
    // leaves composition.
    val scope = rememberCoroutineScope()

    // The activity forwards picker and intent results through this listener, and onDispose clears
    // it so no later result writes into state from a disposed composition.
    DisposableEffect(activity) {
        activity.setRuleTransferResultListener(object : RuleConfigActivity.RuleTransferResultListener() {
            override fun onImportUriPicked(uri: Uri?) {
                // A cancelled picker delivers null, which is ignored without a status change.
                if (uri == null) return
                processImportedRules(scope, activity, status, drafts, savedVersion, uri, "source=picker")
            }

            override fun onImportUriReceived(uri: Uri?, source: String?) {
                if (uri == null) return
                processImportedRules(scope, activity, status, drafts, savedVersion, uri, "source=" + (source ?: "unknown"))
            }

            // The picker path reuses the tree handler with a null source, which the diagnostics
            // report as "tree".
            override fun onExportTreeUriPicked(treeUri: Uri?) {
                onExportTreeUriSelected(treeUri, null)
            }

            override fun onExportTreeUriSelected(treeUri: Uri?, source: String?) {
                if (treeUri == null) return
                try {
                    // Creating the file runs synchronously here, so a failure is reported as a
                    // directory write failure and no write coroutine starts.
                    val target = RuleConfigTransfer.createRulesExportFileInTree(activity, treeUri)
                    writeExportedRules(scope, activity, status, target, "source=" + (source ?: "tree"))
                } catch (error: Throwable) {
                    val message = transferError(error)
                    LinkAutomationDiagnostics.record(
                        activity,
                        "rule_export_tree_failed",
                        treeUri.toString(),
                        "source=${source ?: "tree"} $message"
                    )
                    status.value = "导出失败：无法写入目录（$message）"
                }
            }
        })
        onDispose { activity.setRuleTransferResultListener(null) }
    }

    // Expands each draft into one LinkRuleEntry per normalized host, with a blank source stored as
    // "*" and the source tag "manual"; e.g. a draft whose hosts normalize to two hosts yields two
    // entries with the same source, target, conversion and note. A draft whose hosts normalize to
    // nothing yields no entry and is dropped on save.
    fun save() {
        val saved = drafts.value.flatMap { rule ->
            val source = rule.sourcePackage.trim().ifEmpty { "*" }
            val target = rule.targetPackage.trim()
            val hosts = RuleConfigRepository.normalizeUserHosts(rule.hostsText)
            hosts.map { host ->
                LinkRuleEntry(
                    source,
                    host,
                    target,
                    "manual",
                    rule.conversion,
                    rule.note.trim()
                )
            }
        }
        // After saving, drafts are rebuilt from storage, so the editor shows the stored form
        // instead of the typed text, and savedVersion forces `effective` to be re-read.
        val result = RuleConfigRepository.saveSourceRules(activity, saved)
        drafts.value = RuleConfigRepository.sourceRuleEntries(activity).map { EditableRule.from(it) }
        savedVersion.intValue++
        status.value = "已保存 ${result.effectiveHosts} 个生效域名；规则会在后续跳转中使用。"
    }

    fun refresh() {
        refreshing.value = true
        status.value = "正在拉取在线规则…"
        // Pulling always switches online rules on as a side effect before the asynchronous refresh
        // starts.
        OnlineLinkRuleRepository.setEnabled(activity, true)
        // The callback clears the progress flag and bumps refreshVersion, so the next
        // recomposition re-reads effective rules that include the pulled ones.
        OnlineLinkRuleRepository.refreshAsync(activity) { result ->
            refreshing.value = false
            refreshVersion.intValue++
            status.value = if (result.success) {
                "已拉取 ${result.count} 条在线规则；手动规则不会被覆盖，后续跳转会立即使用。"
            } else {
                result.message!!
            }
        }
    }

    Scaffold(
        topBar = {
            RuleConfigPageTopBar(
                activity = activity,
                saveRules = { save() },
                pullRules = { refresh() },
                showEffectiveRules = showEffectiveRules,
                status = status,
                pullInProgress = refreshing
            )
        }
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // One scrolling column holds the status card, the header and the rule list, with the
            // floating "+" card drawn above it in the same Box.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Card(modifier = Modifier.fillMaxWidth()) {
                    RuleConfigPageStatusCard(status = status)
                }

                // The count covers only installed target packages, as filtered in `targets`.
                Text(
                    text = "已有规则的目标应用（${targets.size}）",
                    modifier = Modifier.padding(start = 12.dp, top = 8.dp),
                    fontSize = 14.sp,
                    color = MiuixTheme.colorScheme.onSurfaceVariantSummary
                )

                // Shown both when no rules exist and while the installed-app list is still
                // loading.
                if (targets.isEmpty()) {
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Text(
                            text = "还没有跳转规则。点击右下角 + 选择目标应用以开始编写。保存后也可以从「查看生效规则」核对在线规则。",
                            modifier = Modifier.padding(16.dp),
                            fontSize = 14.sp
                        )
                    }
                } else {
                    Card(modifier = Modifier.fillMaxWidth()) {
                        // Receives otherEffective instead of effective, because the drafts already
                        // stand for the stored source rules.
                        RuleConfigPageRuleList(
                            targets = targets,
                            effectiveEntries = otherEffective,
                            appsByPackage = appsByPackage,
                            drafts = drafts,
                            editingTarget = editingTarget
                        )
                    }
                }

                // Leaves room at the end of the list so the last card can scroll clear of the
                // floating "+" button.
                Spacer(modifier = Modifier.size(64.dp))
            }

            // Aligned bottom-end over the scroll column; tapping it opens the target picker.
            Card(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 20.dp, bottom = 20.dp)
                    .clickable { showTargetPicker.value = true }
            ) {
                Text(
                    text = "+",
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
                    fontSize = 24.sp,
                    color = MiuixTheme.colorScheme.primary
                )
            }
        }
    }

    // Choosing a target adds a blank "*" draft only when no draft has exactly that package, then
    // opens the editor for it; nothing is stored until save().
    if (showTargetPicker.value) {
        TargetPickerDialog(
            apps = deviceApps.value,
            loading = deviceAppsLoading.value,
            existingTargets = targets.toSet(),
            onChoose = { target ->
                showTargetPicker.value = false
                if (drafts.value.none { it.targetPackage == target }) {
                    drafts.value = drafts.value + EditableRule(sourcePackage = "*", targetPackage = target)
                }
                editingTarget.value = target
            },
            onDismiss = { showTargetPicker.value = false }
        )
    }

    editingTarget.value?.let { target ->
        val targetLabel = appsByPackage[target]?.label ?: target
        // The editor starts from the drafts plus the other effective entries for this target.
        // Confirming it copies every shown entry, including online ones, into drafts, and save()
        // writes every draft with source "manual".
        val targetRules = mergedRulesForTarget(drafts.value, otherEffective, target)
        // On confirm, every draft for this exact target is replaced by the edited list, which is
        // appended after the other targets' drafts; cancelling leaves drafts untouched.
        TargetRuleEditorDialog(
            title = targetLabel,
            targetPackage = target,
            initialRules = targetRules,
            onConfirm = { edited ->
                drafts.value = drafts.value.filterNot { it.targetPackage == target } +
                    edited.map { it.copy(targetPackage = target) }
                editingTarget.value = null
            },
            onDismiss = { editingTarget.value = null }
        )
    }

    // Lists the full effective set, including stored source rules, and not the unsaved drafts.
    if (showEffectiveRules.value) {
        EffectiveRulesDialog(
            entries = effective,
            appsByPackage = appsByPackage,
            onDismiss = { showEffectiveRules.value = false }
        )
    }

}

/**
 * Builds a one-line description as "Type: message; cause=Type: message", leaving out blank
 * messages; e.g. an IOException with message "disk full" and no cause gives "IOException: disk
 * full". CR and LF become spaces, so the text fits a single status or diagnostics line.
 */
private fun transferError(error: Throwable): String {
    val cause = error.cause
    return buildString {
        append(error.javaClass.simpleName)
        if (!error.message.isNullOrBlank()) append(": ").append(error.message)
        // A throwable that names itself as its cause is not repeated.
        if (cause != null && cause !== error) {
            append("; cause=")
            append(cause.javaClass.simpleName)
            if (!cause.message.isNullOrBlank()) append(": ").append(cause.message)
        }
    }.replace('\n', ' ').replace('\r', ' ')
}

/**
 * Builds an openable-document intent of the given action and MIME type and directs it at
 * DocumentsUI when that package can resolve it; otherwise it returns the unpackaged intent. With
 * preferDocuments false the generic intent is always returned.
 */
internal fun documentsUiIntent(
    activity: RuleConfigActivity,
    action: String,
    type: String,
    defaultName: String? = null,
    preferDocuments: Boolean = true
): Intent {
    val generic = Intent(action)
        .setType(type)
        .addCategory(Intent.CATEGORY_OPENABLE)
    if (defaultName != null) generic.putExtra(Intent.EXTRA_TITLE, defaultName)
    // The copy constructor leaves `generic` without a package, so it can still serve as the
    // fallback.
    val documentsUi = Intent(generic).setPackage("com.google.android.documentsui")
    return if (preferDocuments && activity.packageManager.resolveActivity(documentsUi, PackageManager.MATCH_DEFAULT_ONLY) != null) {
        documentsUi
    } else {
        generic
    }
}

/**
 * Runs the import in three stages (read, parse, merge). Each stage has its own diagnostics tag and
 * status text, and the first failure ends the coroutine. On success the drafts are rebuilt from
 * storage, which discards any unsaved edits.
 */
private fun processImportedRules(
    scope: CoroutineScope,
    activity: RuleConfigActivity,
    status: MutableState<String>,
    drafts: MutableState<List<EditableRule>>,
    savedVersion: MutableIntState,
    sourceUri: Uri,
    diagnosticsSource: String
) {
    scope.launch {
        val text = try {
            // Reading goes through readTransferText, so oversized or unreadable files fail here,
            // before any parsing.
            withContext(Dispatchers.IO) { readTransferText(activity, sourceUri) }
        } catch (error: Throwable) {
            val message = transferError(error)
            LinkAutomationDiagnostics.record(
                activity,
                "rule_import_read_failed",
                sourceUri.toString(),
                "$diagnosticsSource $message"
            )
            status.value = "导入失败：无法读取文件（$message）"
            return@launch
        }
        val importedRules = try {
            withContext(Dispatchers.IO) {
                RuleConfigTransfer.importJson(text)
            }
        } catch (error: Throwable) {
            val message = transferError(error)
            LinkAutomationDiagnostics.record(
                activity,
                "rule_import_parse_failed",
                sourceUri.toString(),
                "$diagnosticsSource $message"
            )
            status.value = "导入失败：规则文件无效（$message）"
            return@launch
        }
        try {
            val mergeResult = withContext(Dispatchers.IO) {
                RuleConfigRepository.mergeImportedManualRules(activity, importedRules)
            }
            // Replaces every draft with the stored rules after the merge, so edits made in the
            // editor but not saved are lost.
            drafts.value = RuleConfigRepository.sourceRuleEntries(activity)
                .map { EditableRule.from(it) }
            // Bumping savedVersion re-reads effective rules so that they include the merged ones.
            savedVersion.intValue++
            LinkAutomationDiagnostics.record(
                activity,
                "rule_import_result",
                sourceUri.toString(),
                "$diagnosticsSource merge_ok count=${importedRules.size}"
            )
            // The first count is the parsed rule count; the second comes from the merge result,
            // not from the drafts.
            status.value = "已导入 ${importedRules.size} 条规则；当前共 ${mergeResult.manualApps} 条手动规则"
        } catch (error: Throwable) {
            val message = transferError(error)
            LinkAutomationDiagnostics.record(
                activity,
                "rule_import_merge_failed",
                sourceUri.toString(),
                "$diagnosticsSource $message"
            )
            status.value = "导入失败：无法保存规则（$message）"
        }
    }
}

/**
 * Writes the export on the IO dispatcher through the two-argument writeExportedRules overload.
 * Diagnostics for this path are recorded without a URI, and both success and failure replace the
 * status line.
 */
private fun writeExportedRules(
    scope: CoroutineScope,
    activity: RuleConfigActivity,
    status: MutableState<String>,
    uri: Uri,
    diagnosticsSource: String
) {
    scope.launch {
        try {
            withContext(Dispatchers.IO) { writeExportedRules(activity, uri) }
            LinkAutomationDiagnostics.record(
                activity,
                "rule_export_result",
                null,
                "$diagnosticsSource write_ok"
            )
            status.value = "已导出手动规则"
        } catch (error: Throwable) {
            val message = transferError(error)
            LinkAutomationDiagnostics.record(
                activity,
                "rule_export_write_failed",
                null,
                "$diagnosticsSource $message"
            )
            status.value = "导出失败：$message"
        }
    }
}

/**
 * Builds the editor's starting list for one target. Drafts come first, then effective entries
 * converted to EditableRule, both matched on the trimmed target. Duplicates are removed by a
 * normalized key, and the first copy wins, so a draft beats an identical online entry. E.g. a
 * draft with source "" and an effective entry with source "*" for the same host, conversion and
 * note give the same key, and only the draft is kept.
 */
internal fun mergedRulesForTarget(
    drafts: List<EditableRule>,
    effectiveEntries: List<LinkRuleEntry>,
    targetPackage: String
): List<EditableRule> {
    val merged = ArrayList<EditableRule>()
    merged.addAll(drafts.filter { it.targetPackage.trim() == targetPackage })
    merged.addAll(
        effectiveEntries
            .filter { it.targetPackage.trim() == targetPackage }
            .map { EditableRule.from(it) }
    )
    // Drop rules that are identical after normalization, keeping the first occurrence.
    val unique = LinkedHashMap<String, EditableRule>()
    for (rule in merged) {
        // The key uses a blank source as "*", normalized hosts joined by newlines, and trimmed
        // conversion and note. Fields are joined with a NUL character so that text inside one
        // field cannot look like a boundary between fields.
        val key = listOf(
            rule.sourcePackage.trim().ifEmpty { "*" },
            rule.targetPackage.trim(),
            RuleConfigRepository.normalizeUserHosts(rule.hostsText).joinToString("\n"),
            rule.conversion.trim(),
            rule.note.trim()
        ).joinToString("\u0000")
        if (!unique.containsKey(key)) {
            unique[key] = rule
        }
    }
    return unique.values.toList()
}

/**
 * Shows installed apps with a case-insensitive substring filter on label or package name; a blank
 * query shows all apps. The confirm button only closes the dialog, and choosing a row hands its
 * package to onChoose.
 */
@Composable
private fun TargetPickerDialog(
    apps: List<DeviceRuleApp>,
    loading: Boolean,
    existingTargets: Set<String>,
    onChoose: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val query = remember { mutableStateOf("") }
    val normalizedQuery = query.value.trim().lowercase(Locale.ROOT)
    // Re-filters only when the app list or the normalized query changes, not on every
    // recomposition.
    val filtered = remember(apps, normalizedQuery) {
        if (normalizedQuery.isBlank()) apps
        else apps.filter {
            it.label.lowercase(Locale.ROOT).contains(normalizedQuery) ||
                it.packageName.lowercase(Locale.ROOT).contains(normalizedQuery)
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("完成") }
        },
        title = { Text("选择目标应用") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = "仅显示当前设备已安装的应用。选择后可为该目标应用编辑 IceBridge 跳转规则。",
                    fontSize = 13.sp,
                    color = MiuixTheme.colorScheme.onSurfaceVariantSummary
                )
                TextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = "搜索应用或包名",
                    singleLine = true
                )
                if (loading) {
                    Text(
                        text = "正在加载已安装应用…",
                        fontSize = 13.sp,
                        color = MiuixTheme.colorScheme.onSurfaceVariantSummary
                    )
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().heightIn(max = 440.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        if (filtered.isEmpty()) {
                            item(key = "empty") {
                                Text(
                                    text = "没有找到匹配的应用",
                                    modifier = Modifier.padding(12.dp),
                                    fontSize = 13.sp,
                                    color = MiuixTheme.colorScheme.onSurfaceVariantSummary
                                )
                            }
                        } else {
                            // Rows are keyed by package name, and apps that already have a target
                            // row are marked in their subtitle.
                            items(
                                items = filtered,
                                key = { it.packageName }
                            ) { app ->
                                val configured = app.packageName in existingTargets
                                RuleAppRow(
                                    app = app,
                                    subtitle = if (configured) "已有规则 · ${app.packageName}" else app.packageName,
                                    onClick = { onChoose(app.packageName) }
                                )
                            }
                        }
                    }
                }
            }
        }
    )
}

/**
 * Edits a local copy of one target's rules, keyed on targetPackage, so later changes to
 * initialRules are ignored while the same target stays open. An empty start gives one blank "*"
 * rule. Each rule's target is forced to targetPackage, and cancelling discards the local copy.
 */
@Composable
private fun TargetRuleEditorDialog(
    title: String,
    targetPackage: String,
    initialRules: List<EditableRule>,
    onConfirm: (List<EditableRule>) -> Unit,
    onDismiss: () -> Unit
) {
    val rules = remember(targetPackage) {
        mutableStateOf(
            if (initialRules.isEmpty()) listOf(EditableRule(sourcePackage = "*", targetPackage = targetPackage))
            else initialRules.map { it.copy(targetPackage = targetPackage) }
        )
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(rules.value) }) { Text("保存") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
        title = { Text("编辑$title") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 560.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(
                    text = "每条规则可指定发起端、域名或 HTTP(S) URL。发起端填写 * 表示任何应用；目标应用固定为当前页面。",
                    fontSize = 13.sp,
                    color = MiuixTheme.colorScheme.onSurfaceVariantSummary
                )
                // Each field change replaces the rule at its index with a changed copy; `rule` is
                // the value captured in this composition pass.
                rules.value.forEachIndexed { index, rule ->
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(
                            modifier = Modifier.padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text(
                                text = "规则 ${index + 1} · 目标：$targetPackage",
                                fontSize = 13.sp,
                                color = MiuixTheme.colorScheme.primary
                            )
                            TextField(
                                value = rule.sourcePackage,
                                onValueChange = {
                                    rules.value = rules.value.replaceAt(index, rule.copy(sourcePackage = it))
                                },
                                modifier = Modifier.fillMaxWidth(),
                                label = "发起端（* 或包名）"
                            )
                            TextField(
                                value = rule.hostsText,
                                onValueChange = {
                                    rules.value = rules.value.replaceAt(index, rule.copy(hostsText = it))
                                },
                                modifier = Modifier.fillMaxWidth(),
                                label = "域名或 URL，每行一个"
                            )
                            TextField(
                                value = rule.conversion,
                                onValueChange = {
                                    rules.value = rules.value.replaceAt(index, rule.copy(conversion = it))
                                },
                                modifier = Modifier.fillMaxWidth(),
                                label = "转换规则，例如 SAME"
                            )
                            TextField(
                                value = rule.note,
                                onValueChange = {
                                    rules.value = rules.value.replaceAt(index, rule.copy(note = it))
                                },
                                modifier = Modifier.fillMaxWidth(),
                                label = "备注"
                            )
                            // Delete appears only when more than one rule exists, so the editor
                            // always keeps at least one card; a card with blank hosts still
                            // produces no entry on save.
                            if (rules.value.size > 1) {
                                TextButton(onClick = {
                                    rules.value = rules.value.filterIndexed { i, _ -> i != index }
                                }) { Text("删除这条规则") }
                            }
                        }
                    }
                }
                // Appends a blank rule with source "*" bound to this target.
                TextButton(onClick = {
                    rules.value = rules.value + EditableRule(sourcePackage = "*", targetPackage = targetPackage)
                }) { Text("+ 添加一条规则") }
            }
        }
    )
}

/**
 * Read-only view of the effective entries. Source "*" is shown as a generic rule, installed
 * packages are shown by label, and each card tags the rule's origin (manual, online or anything
 * else) and whether it uses a fixed URL conversion.
 */
@Composable
private fun EffectiveRulesDialog(
    entries: List<LinkRuleEntry>,
    appsByPackage: Map<String, DeviceRuleApp>,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("关闭") }
        },
        title = { Text("当前生效规则（${entries.size}）") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 560.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                if (entries.isEmpty()) {
                    Text(text = "暂无可生效规则。保存手动规则或拉取在线规则后再查看。", fontSize = 13.sp)
                } else {
                    entries.forEach { entry ->
                        val source = if (entry.sourcePackage == "*") {
                            "通用规则"
                        } else {
                            appsByPackage[entry.sourcePackage]?.label ?: entry.sourcePackage
                        }
                        val target = appsByPackage[entry.targetPackage]?.label ?: entry.targetPackage
                        val sourceLabel = when (entry.source) {
                            "manual" -> "手动"
                            "online" -> "在线"
                            else -> "旧规则"
                        }
                        val routeLabel = if (entry.hasFixedUrlConversion()) "固定 Deep Link" else "保留 HTTP(S) URL"
                        Card(modifier = Modifier.fillMaxWidth()) {
                            Column(
                                modifier = Modifier.padding(12.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                Text(text = entry.host, fontSize = 14.sp)
                                Text(
                                    text = "$source → $target · $routeLabel · $sourceLabel",
                                    fontSize = 12.sp,
                                    color = MiuixTheme.colorScheme.onSurfaceVariantSummary
                                )
                                if (entry.urlConversion.isNotBlank()) {
                                    Text(
                                        text = entry.urlConversion.replace("\\n", "\n"),
                                        fontSize = 12.sp,
                                        color = MiuixTheme.colorScheme.onSurfaceVariantSummary
                                    )
                                }
                                if (entry.note.isNotBlank()) {
                                    Text(text = "备注：${entry.note}", fontSize = 12.sp)
                                }
                            }
                        }
                    }
                }
            }
        }
    )
}

/**
 * Shows a drawable resource through an ImageView in a 48 dp touch target. update re-applies the
 * description and image on each recomposition, and a disabled icon is drawn at 0.38 alpha and
 * stops taking clicks.
 */
@Composable
internal fun RuleToolbarIcon(iconRes: Int, description: String, enabled: Boolean, onClick: () -> Unit) {
    AndroidView(
        modifier = Modifier
            .size(48.dp)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(12.dp),
        factory = { context ->
            ImageView(context).apply {
                contentDescription = description
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                setImageResource(iconRes)
            }
        },
        update = { imageView ->
            imageView.contentDescription = description
            imageView.setImageResource(iconRes)
            imageView.alpha = if (enabled) 1f else 0.38f
            imageView.isEnabled = enabled
        }
    )
}

/**
 * One clickable app row with icon, label, subtitle and a chevron; a null icon falls back to the
 * platform default app icon.
 */
@Composable
internal fun RuleAppRow(app: DeviceRuleApp, subtitle: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        AndroidView(
            factory = { context ->
                ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            },
            modifier = Modifier.size(44.dp),
            update = { imageView ->
                imageView.setImageDrawable(app.icon ?: imageView.context.getDrawable(android.R.drawable.sym_def_app_icon))
            }
        )
        Column(
            modifier = Modifier.padding(start = 12.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Text(text = app.label, fontSize = 16.sp)
            Text(
                text = subtitle,
                fontSize = 12.sp,
                color = MiuixTheme.colorScheme.onSurfaceVariantSummary
            )
        }
        Text(
            text = "›",
            fontSize = 28.sp,
            color = MiuixTheme.colorScheme.onSurfaceVariantSummary
        )
    }
}

/**
 * Reads the whole stream in 8 KB chunks and decodes it as UTF-8. A null stream throws
 * TransferException. The size check runs before each chunk is written, so a file of exactly
 * MAX_BYTES is accepted and one more byte fails.
 */
internal fun readTransferText(context: Context, uri: Uri): String {
    val buffer = ByteArray(8192)
    val output = ByteArrayOutputStream()
    val input = context.contentResolver.openInputStream(uri)
        ?: throw RuleConfigTransfer.TransferException("无法读取文件")
    input.use { stream ->
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) break
            if (output.size() + read > RuleConfigTransfer.MAX_BYTES) {
                throw RuleConfigTransfer.TransferException("文件超过 1 MB 限制")
            }
            output.write(buffer, 0, read)
        }
    }
    return output.toString(Charsets.UTF_8.name())
}

/**
 * Lists installed apps, disabled ones included, and skips entries without FLAG_INSTALLED. A
 * failing label falls back to the package name, as does a blank label, and a failing icon becomes
 * null. If the scan itself throws, the apps collected so far are kept. The result is sorted by
 * lowercase label, then by package name.
 */
private fun loadInstalledRuleApps(context: Context): List<DeviceRuleApp> {
    val packageManager = context.packageManager
    return buildList {
        try {
            val applications = packageManager.getInstalledApplications(PackageManager.MATCH_DISABLED_COMPONENTS)
            for (app in applications) {
                if ((app.flags and ApplicationInfo.FLAG_INSTALLED) == 0) continue
                val label = try {
                    app.loadLabel(packageManager).toString()
                } catch (_: Throwable) {
                    app.packageName
                }
                val icon = try {
                    app.loadIcon(packageManager)
                } catch (_: Throwable) {
                    null
                }
                add(
                    DeviceRuleApp(
                        packageName = app.packageName,
                        label = label.ifBlank { app.packageName },
                        icon = icon
                    )
                )
            }
        } catch (_: Throwable) {
            // Keep the apps collected before the failure.
        }
    }.sortedWith(compareBy<DeviceRuleApp> { it.label.lowercase(Locale.ROOT) }.thenBy { it.packageName })
}

/**
 * Returns a new list with one element swapped, so assigning it to a state always stores a new
 * value; an index outside the list returns an unchanged copy.
 */
internal fun <T> List<T>.replaceAt(index: Int, item: T): List<T> = mapIndexed { i, old ->
    if (i == index) item else old
}
