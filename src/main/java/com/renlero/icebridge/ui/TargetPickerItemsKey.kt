package com.renlero.icebridge.ui

// Maps a list index to the key of the item at that index.
private class TargetPickerItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<DeviceRuleApp>,
) : (Int) -> Any {
    /**
     * The index must be within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
