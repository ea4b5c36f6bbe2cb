package com.renlero.icebridge.ui

// Maps a list index to the content type of the item at that index.
private class TargetPickerContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<DeviceRuleApp>,
) : (Int) -> Any? {
    /**
     * contentType receives the item itself, not its index, like the key lookup.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
