package com.renlero.icebridge.ui

// Default content type for the target picker list items: always null.
private object TargetPickerDefaultContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets the same null type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
