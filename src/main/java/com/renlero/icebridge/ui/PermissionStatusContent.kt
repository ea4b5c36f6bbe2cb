/*
 * Lays out the permission screen as three titled full-width cards, in this order: the current
 * unfreeze service, the permission status and the notes. Each card body is built by constructing a
 * content class from this function's parameters and invoking it on the card's ColumnScope.
 */
package com.renlero.icebridge.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.renlero.icebridge.activities.PermissionActivity
import top.yukonga.miuix.kmp.basic.Card

@Composable
internal fun PermissionStatusContent(
    root: Boolean,
    dialog: MutableState<Boolean>,
    rootStatus: String,
    activity: PermissionActivity,
    ice: Boolean,
    state: Boolean,
) {
    SectionTitle("当前解冻服务")
    Card(
        modifier = Modifier.fillMaxWidth(),
        content = { PermissionStatusArrow(root, dialog)(this) },
    )

    SectionTitle("权限状态")
    // The card content is rebuilt on each recomposition, so changed rootStatus, ice and state
    // values show up.
    Card(
        modifier = Modifier.fillMaxWidth(),
        content = { PermissionStatusRootCard(rootStatus, activity, ice, state)(this) },
    )

    SectionTitle("说明")
    Card(
        modifier = Modifier.fillMaxWidth(),
        content = { PermissionStatusNoteCard(activity)(this) },
    )
}
