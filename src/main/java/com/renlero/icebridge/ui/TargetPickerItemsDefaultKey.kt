package com.renlero.icebridge.ui

// Default content type for the target picker list items: always null.
private object TargetPickerItemsDefaultKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets the same null type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
