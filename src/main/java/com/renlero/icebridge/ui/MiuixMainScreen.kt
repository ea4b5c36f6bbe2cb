/*
 * Builds the Compose home screen for MainActivity with Miuix theme and components. install hands
 * the Home composable to the activity, and Home reads the engine's status code and description,
 * shows them in a status card, and lists rows that start other activities with plain Intents. A
 * counter held in composition state is the only shared state: bumping it re-runs the description
 * lookup and recomposes the screen. The JvmName annotation exposes these top-level functions to
 * Java as static members of a class named MiuixMainScreen.
 */
@file:JvmName("MiuixMainScreen")

package com.renlero.icebridge.ui

import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renlero.icebridge.activities.AboutActivity
import com.renlero.icebridge.activities.EnhanceModeActivity
import com.renlero.icebridge.activities.MainActivity
import com.renlero.icebridge.activities.PermissionActivity
import com.renlero.icebridge.activities.RuleConfigActivity
import com.renlero.icebridge.engines.EngineManager
import com.renlero.icebridge.utils.PackageUtil
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Scaffold
import top.yukonga.miuix.kmp.basic.TopAppBar
import top.yukonga.miuix.kmp.extra.SuperArrow
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Replaces the activity's content with the themed Home screen; the activity is passed down so each
 * navigation row can start activities from it.
 */
fun install(activity: MainActivity) {
    activity.setContent { MiuixTheme { Home(activity) } }
}

@Composable
fun Home(activity: MainActivity) {
    // Fetched only on the first composition and reused afterwards, so if EngineManager would later
    // return a different engine, this screen keeps the first one until Home leaves and re-enters
    // composition.
    val engine = remember { EngineManager.getEngine(activity) }
    // Its value is never shown; each increment only changes the remember key below, forcing a
    // fresh description read.
    var refreshToken by remember { mutableIntStateOf(0) }
    // Re-read the status description whenever a refresh is requested
    val status = remember(refreshToken) {
        // A null description becomes an empty string, which the status card later replaces with
        // its placeholder text.
        engine.getStatusDescription()?.toString().orEmpty()
    }
    // Not wrapped in remember, so the code is read again on every recomposition, including those a
    // refresh causes. Code 1 maps to the authorization-needed label, 2 to the ready label, and any
    // other value, such as 0 or 3, to the unavailable label.
    val statusLabel = when (engine.getEngineStatus()) {
        1 -> "需要授权"
        2 -> "已就绪"
        else -> "不可用"
    }

    Scaffold(
        topBar = { TopAppBar(title = "IceBridge") }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = statusLabel,
                    modifier = Modifier.padding(16.dp),
                    fontSize = 20.sp
                )
                // ifBlank covers whitespace-only descriptions as well as the empty string produced
                // from a null.
                Text(
                    text = status.ifBlank { "正在检查解冻服务状态" },
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                    color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                    fontSize = 14.sp
                )
            }

            SectionTitle("桥接")
            Card(modifier = Modifier.fillMaxWidth()) {
                SuperArrow(
                    title = "桥接与自动化",
                    summary = "链接捕获、支付 SDK、剪贴板、规则和诊断",
                    onClick = { activity.startActivity(Intent(activity, EnhanceModeActivity::class.java)) }
                )
                SuperArrow(
                    title = "规则配置",
                    summary = "按应用管理默认、在线和手动 URL 规则",
                    onClick = { activity.startActivity(Intent(activity, RuleConfigActivity::class.java)) }
                )
            }

            SectionTitle("状态与信息")
            Card(modifier = Modifier.fillMaxWidth()) {
                SuperArrow(
                    title = "权限与解冻服务",
                    summary = "检查 IceBox、Root 与 LSPosed 状态，并选择解冻服务",
                    onClick = { activity.startActivity(Intent(activity, PermissionActivity::class.java)) }
                )
                // Unlike the other rows, this one opens nothing and only increments the refresh
                // counter.
                SuperArrow(
                    title = "刷新主页状态",
                    summary = "重新读取当前解冻服务的状态",
                    onClick = { refreshToken++ }
                )
                // The version name is looked up through PackageUtil each time this row composes.
                SuperArrow(
                    title = "关于",
                    summary = "Example Dev - " + PackageUtil.getVersionName(activity),
                    onClick = { activity.startActivity(Intent(activity, AboutActivity::class.java)) }
                )
            }

            Text(
                text = "推荐在 LSPosed 中仅勾选 system，不要勾选微信、QQ、IceBox 或目标应用",
                modifier = Modifier.padding(start = 8.dp, top = 4.dp, bottom = 24.dp),
                color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                fontSize = 13.sp
            )
        }
    }
}
