/*
 * Pairs a package name with a display label and an optional icon drawable.
 */
package com.renlero.icebridge.ui

import android.graphics.drawable.Drawable

data class DeviceRuleApp(
    val packageName: String,
    val label: String,
    val icon: Drawable?
)
