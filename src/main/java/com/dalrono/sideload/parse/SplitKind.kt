/*
 * Categories a split APK can belong to, recorded on each SplitEntry.
 */
package com.dalrono.sideload.parse

enum class SplitKind {
    BASE,
    ABI,
    DENSITY,
    LANGUAGE,
    FEATURE,
    FEATURE_CONFIG,
    STANDALONE,
    OTHER,
}
