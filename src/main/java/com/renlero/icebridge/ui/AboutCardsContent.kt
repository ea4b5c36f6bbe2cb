/*
 * Builds the About screen's composable content: a card with the app name, author, version and a
 * source-link row, then a titled card of setup steps. Callers render it by invoking the instance
 * from a composable scope.
 */
package com.renlero.icebridge.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.renlero.icebridge.activities.AboutActivity
import com.renlero.icebridge.utils.PackageUtil
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.extra.SuperArrow

internal class AboutCardsContent(private val activity: AboutActivity) {

    @Composable
    operator fun invoke() {
        Card(Modifier.fillMaxWidth()) {
            InfoRow("IceBridge", "IceBox 应用解冻、链接自动恢复与跳转工具")
            InfoRow("作者", "example-author")
            // The version text comes from PackageUtil, using the activity as context, on each
            // composition of this card.
            InfoRow("版本", PackageUtil.getVersionName(activity))
            // The click lambda is remembered with the activity as key, so recompositions reuse it
            // unless the activity changes.
            SuperArrow(
                title = "GitHub 源码",
                summary = "https://github.example/example-author/IceBridge",
                onClick = remember(activity) {
                    {
                        // Opens the same URL shown as the summary through an ACTION_VIEW intent
                        // started from the activity.
                        activity.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://github.example/example-author/IceBridge"),
                            )
                        )
                    }
                }
            )
        }

        SectionTitle("使用说明")
        Card(Modifier.fillMaxWidth()) {
            InfoRow("开启后台无障碍", "设置 ≥ 无障碍 > 已下载的应用 > IceBridge > 开启")
            InfoRow("添加白名单", "对需要解冻的 IceBox 应用，在其冻结设置中把 IceBridge 加入白名单")
            InfoRow("开启增强模式", "在主页开启“启用增强模式”，再选择需要自动处理的链接类型")
        }
    }
}
