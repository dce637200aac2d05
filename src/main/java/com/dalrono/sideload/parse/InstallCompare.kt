package com.dalrono.sideload.parse

/** Comparison of the incoming bundle vs the installed package. */
enum class InstallCompare { NEW, UPGRADE, DOWNGRADE, SAME, SIGNATURE_MISMATCH, UNKNOWN }
