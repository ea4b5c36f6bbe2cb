/*
 * A Modifier.Node that carries one child's alignment and matchParentSize. Its mutable properties
 * let the element update the node without creating a new one. modifyParentData returns the node
 * itself and ignores the parentData it receives.
 */
package top.yukonga.miuix.kmp.basic

import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ParentDataModifierNode
import androidx.compose.ui.unit.Density

/**
 * The node BoxChildDataElement creates and updates in place; it hands itself to the parent
 * layout as the child's parent data.
 */
internal class BoxChildDataNode(
    var alignment: Alignment,
    var matchParentSize: Boolean,
) : ParentDataModifierNode, Modifier.Node() {
    override fun Density.modifyParentData(parentData: Any?) = this@BoxChildDataNode
}
