/*
 * Adds a tolerance-based Double comparison that UserConfig.equals uses.
 */
@file:JvmName("UserConfigKt")

package com.cloud.apm

import kotlin.math.abs

fun Double.apm_nearlyEquals(other: Double, epsilon: Double = 1e-10): Boolean {
    return abs(this - other) < epsilon
}
