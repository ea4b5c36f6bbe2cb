/*
 * Carries a Box child's alignment and match-parent-size flag as a modifier element. Compose builds
 * a BoxChildDataNode from it once, then copies both values into that node through update when an
 * unequal element replaces it.
 */
package top.yukonga.miuix.kmp.basic

import androidx.compose.ui.Alignment
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

private class BoxChildDataElement(
    val alignment: Alignment,
    val matchParentSize: Boolean,
    val inspectorInfo: InspectorInfo.() -> Unit,
) : ModifierNodeElement<BoxChildDataNode>() {
    override fun create(): BoxChildDataNode = BoxChildDataNode(alignment, matchParentSize)

    override fun update(node: BoxChildDataNode) {
        node.alignment = alignment
        node.matchParentSize = matchParentSize
    }

    override fun InspectorInfo.inspectableProperties() {
        inspectorInfo()
    }

    override fun hashCode(): Int {
        return alignment.hashCode() * 31 + matchParentSize.hashCode()
    }

    /**
     * Only the two layout values count, so elements that differ just in inspectorInfo are equal
     * and skip update.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        val otherModifier = other as? BoxChildDataElement ?: return false
        return (alignment == otherModifier.alignment &&
            matchParentSize == otherModifier.matchParentSize)
    }
}
