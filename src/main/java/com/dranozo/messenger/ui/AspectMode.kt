/*
 * Pairs each aspect label offered to the user with the CameraX ratio constant requested from the
 * camera.
 */
package com.dranozo.messenger.ui

import androidx.camera.core.AspectRatio

enum class AspectMode(val label: String, val ratio: Int) {
    Ratio43("4:3", AspectRatio.RATIO_4_3),
    Ratio169("16:9", AspectRatio.RATIO_16_9),
    // Square output is captured in 4:3
    Ratio11("1:1", AspectRatio.RATIO_4_3)
}
