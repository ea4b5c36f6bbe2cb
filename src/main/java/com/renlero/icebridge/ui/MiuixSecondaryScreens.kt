/*
 * Builds the Compose screens for the about, retired bridge settings, enhance-mode and permission
 * activities, each wrapped in MiuixTheme and a shared Scaffold page that holds a scrolling, evenly
 * spaced column. Boolean feature flags are stored twice through setItem: in the "preferences"
 * SharedPreferences file and in the LitePal AppConfig table. EnhanceSettings seeds its toggles
 * from those stores and passes the MutableState holders to EnhanceSettingsContent, whose returned
 * composable is then invoked. setBridge and ensurePrerequisites keep dependent flags consistent,
 * so the on-screen state and both stores change together.
 */
@file:JvmName("MiuixSecondaryScreens")

package com.renlero.icebridge.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renlero.icebridge.activities.AboutActivity
import com.renlero.icebridge.activities.BridgePreferencesActivity
import com.renlero.icebridge.activities.EnhanceModeActivity
import com.renlero.icebridge.activities.PermissionActivity
import com.renlero.icebridge.databases.AppConfig
import com.renlero.icebridge.engines.RootCommandRunner
import org.litepal.LitePal
import top.yukonga.miuix.kmp.basic.Scaffold
import top.yukonga.miuix.kmp.basic.TopAppBar
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Name of the SharedPreferences file; the KEY_ constants below are used as keys both in that file
 * and in the AppConfig table.
 */
private const val PREFS = "preferences"

private const val KEY_ENHANCE = "enhance_mode_enabled"

private const val KEY_AUTO_BRIDGE = "xhs_resolve_recovery"

private const val KEY_AUTO_OPEN = "auto_open_links"

private const val KEY_NATIVE_CAPTURE = "native_link_capture"

private const val KEY_PAYMENT_BRIDGE = "payment_sdk_bridge"

private const val KEY_CLIPBOARD = "clipboard_auto_open"

private const val KEY_ONLY_FROZEN = "only_frozen_link_targets"

private const val KEY_HIDE_RECENTS = "hide_bridge_from_recents"

private const val KEY_BROWSER_FALLBACK = "link_browser_fallback"

private const val KEY_DEBUG = "module_debug_logging"

/**
 * MODE_PRIVATE keeps the file readable only by this app's user id.
 */
private fun preferenceStore(context: Context): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

/**
 * apply() updates the in-memory preferences at once and writes to disk asynchronously, so a crash
 * right after may lose the write.
 */
internal fun setPref(context: Context, key: String, value: Boolean) {
    preferenceStore(context).edit().putBoolean(key, value).apply()
}

/**
 * saveOrUpdate with the "key = ?" condition updates the rows whose key matches and inserts a new
 * row only when none match.
 */
private fun saveConfig(key: String, value: Boolean) {
    AppConfig(key, if (value) "1" else "0").saveOrUpdate("key = ?", key)
}

// Stored as "1"/"0"; a missing entry falls back to the default.
private fun isConfigEnabled(key: String, default: Boolean): Boolean {
    // findFirst returns only the first matching row, so if duplicate rows for one key exist the
    // others are ignored.
    val config = LitePal.where("key = ?", key).findFirst(AppConfig::class.java)
    // Any stored value other than "1" reads as false, e.g. "0" or "true" both give false.
    return if (config != null) config.value == "1" else default
}

// Writes both to the shared preferences and to the LitePal config table.
internal fun setItem(context: Context, key: String, value: Boolean) {
    // Preferences are written before the database, so a failing LitePal write leaves the two
    // stores disagreeing.
    setPref(context, key, value)
    saveConfig(key, value)
}

// Turns on link resolving and auto open if either is still off.
internal fun ensurePrerequisites(autoBridge: MutableState<Boolean>, context: Context, autoOpen: MutableState<Boolean>) {
    // Each flag is written only when it is currently off, which avoids redundant writes; updating
    // the MutableState triggers recomposition of any toggle bound to it.
    if (!autoBridge.value) {
        autoBridge.value = true
        setItem(context, KEY_AUTO_BRIDGE, true)
    }
    if (!autoOpen.value) {
        autoOpen.value = true
        setItem(context, KEY_AUTO_OPEN, true)
    }
}

// Disabling the bridge also disables the features depending on it.
internal fun setBridge(
    autoBridge: MutableState<Boolean>,
    context: Context,
    autoOpen: MutableState<Boolean>,
    nativeCapture: MutableState<Boolean>,
    paymentBridge: MutableState<Boolean>,
    value: Boolean,
) {
    // Turning the bridge on does not restore its dependents: setBridge(..., true) after a disable
    // leaves autoOpen, nativeCapture and paymentBridge false.
    autoBridge.value = value
    setItem(context, KEY_AUTO_BRIDGE, value)
    if (!value) {
        autoOpen.value = false
        nativeCapture.value = false
        paymentBridge.value = false
        setItem(context, KEY_AUTO_OPEN, false)
        setItem(context, KEY_NATIVE_CAPTURE, false)
        setItem(context, KEY_PAYMENT_BRIDGE, false)
    }
}

fun installAbout(activity: AboutActivity) {
    // setContent replaces whatever content the activity showed before.
    activity.setContent { MiuixTheme { About(activity) } }
}

fun installBridgeSettings(activity: BridgePreferencesActivity) {
    activity.setContent { MiuixTheme { RetiredBridgeSettings() } }
}

fun installEnhanceSettings(activity: EnhanceModeActivity) {
    activity.setContent { MiuixTheme { EnhanceSettings(activity) } }
}

// PermissionActivity installs the page again on each refresh; a new key makes it read the statuses
// again instead of being skipped as unchanged.
fun installPermissionStatus(activity: PermissionActivity) {
    // Because the remembered state sits inside key(render), the dialog visibility in
    // PermissionStatus also resets on each reinstall.
    val render = Any()
    activity.setContent { MiuixTheme { key(render) { PermissionStatus(activity) } } }
}

@Composable
fun RetiredBridgeSettings() {
    // The page has a title bar but an empty body.
    MiuixPage("桥接设置") { }
}

@Composable
fun EnhanceSettings(activity: EnhanceModeActivity) {
    // remember reads the stores only once per composition, so changes made elsewhere show up only
    // after the screen is recreated.
    val pref = remember { preferenceStore(activity) }
    // The enhance flag is read from LitePal with default true, while the other toggles come from
    // SharedPreferences; payment, recents, frozen-only and browser-fallback default to true, the
    // rest to false.
    val enhanced = remember { mutableStateOf(isConfigEnabled(KEY_ENHANCE, true)) }
    val autoBridge = remember { mutableStateOf(pref.getBoolean(KEY_AUTO_BRIDGE, false)) }
    val autoOpen = remember { mutableStateOf(pref.getBoolean(KEY_AUTO_OPEN, false)) }
    val nativeCapture = remember { mutableStateOf(pref.getBoolean(KEY_NATIVE_CAPTURE, false)) }
    val paymentBridge = remember { mutableStateOf(pref.getBoolean(KEY_PAYMENT_BRIDGE, true)) }
    val hideRecents = remember { mutableStateOf(pref.getBoolean(KEY_HIDE_RECENTS, true)) }
    val frozenOnly = remember { mutableStateOf(pref.getBoolean(KEY_ONLY_FROZEN, true)) }
    val browserFallback = remember { mutableStateOf(pref.getBoolean(KEY_BROWSER_FALLBACK, true)) }
    val clipboard = remember { mutableStateOf(pref.getBoolean(KEY_CLIPBOARD, false)) }
    val debug = remember { mutableStateOf(pref.getBoolean(KEY_DEBUG, false)) }

    MiuixPage("桥接与自动化") { padding ->
        SettingsColumn(padding) {
            // EnhanceSettingsContent returns a composable lambda, and the trailing () invokes it
            // inside the column.
            EnhanceSettingsContent(
                activity,
                enhanced,
                autoBridge,
                autoOpen,
                nativeCapture,
                paymentBridge,
                clipboard,
                frozenOnly,
                hideRecents,
                browserFallback,
                debug
            )()
        }
    }
}

@Composable
fun PermissionStatus(activity: PermissionActivity) {
    // This reads a separate "settings" file, not the "preferences" file used by the toggles above.
    val pref = remember { activity.getSharedPreferences("settings", Context.MODE_PRIVATE) }
    // Only work_mode 1 means root mode; a missing value (default 0) or any other number shows as
    // non-root.
    val rootMode = pref.getInt("work_mode", 0) == 1
    // Not remembered, so the root status is queried again on every recomposition; any status
    // outside the three listed shows as still checking.
    val rootStatus = RootCommandRunner.getStatus()
    val rootText = when (rootStatus) {
        RootCommandRunner.Status.WORKING -> "已授权，可用"
        RootCommandRunner.Status.NEED_PERMISSION -> "检测到 Root，但尚未授权"
        RootCommandRunner.Status.NOT_AVAILABLE -> "未检测到可用 Root"
        else -> "正在检查"
    }
    // Both permission checks run on each recomposition and compare against PERMISSION_GRANTED, so
    // any denied result gives false.
    val sdk = activity.checkSelfPermission("com.mirotra.icebox.SDK") == android.content.pm.PackageManager.PERMISSION_GRANTED
    val state = activity.checkSelfPermission("com.mirotra.icebox.STATE") == android.content.pm.PackageManager.PERMISSION_GRANTED
    val showMode = remember { mutableStateOf(false) }
    MiuixPage("权限与解冻服务") { padding ->
        SettingsColumn(padding) {
            PermissionStatusContent(rootMode, showMode, rootText, activity, sdk, state)
        }
    }

    // The dialog is composed after the page, outside the Scaffold, and shows while showMode is
    // true.
    if (showMode.value) {
        AlertDialog(
            onDismissRequest = { showMode.value = false },
            title = { },
            text = {
                Column {
                    // Choosing either mode calls selectWorkMode with 0 or 1 and then closes the
                    // dialog.
                    TextButton(onClick = { activity.selectWorkMode(0); showMode.value = false }) { Text("IceBox 模式") }
                    TextButton(onClick = { activity.selectWorkMode(1); showMode.value = false }) { Text("Root 模式") }
                }
            },
            confirmButton = { TextButton(onClick = { showMode.value = false }) { Text("取消") } },
        )
    }
}

@Composable
fun About(activity: AboutActivity) {
    MiuixPage("关于") { padding ->
        SettingsColumn(padding) {
            // As in EnhanceSettings, the returned composable is invoked in place.
            AboutCardsContent(activity)()
        }
    }
}

@Composable
private fun MiuixPage(title: String, content: @Composable (PaddingValues) -> Unit) {
    // The same string serves as both the collapsed title and the large title.
    Scaffold(topBar = { TopAppBar(title = title, largeTitle = title) }, content = content)
}

@Composable
private fun SettingsColumn(padding: PaddingValues, content: @Composable () -> Unit) {
    // Modifier order matters: the Scaffold insets come first, then a 16dp side margin, then
    // scrolling inside that area, with 12dp between children.
    Column(
        modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        content()
    }
}

@Composable
internal fun SectionTitle(text: String) {
    // The 12dp start inset lines the title up with card content; it uses the theme's summary color
    // at 14sp.
    Text(
        text,
        modifier = Modifier.padding(start = 12.dp, top = 8.dp),
        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
        fontSize = 14.sp,
    )
}

@Composable
internal fun InfoRow(title: String, summary: String) {
    // Shows an 18sp title with a 14sp summary 4dp below it, inside 16dp horizontal and 14dp
    // vertical padding.
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp)) {
        Text(title, fontSize = 18.sp)
        Text(summary, modifier = Modifier.padding(top = 4.dp), color = MiuixTheme.colorScheme.onSurfaceVariantSummary, fontSize = 14.sp)
    }
}
