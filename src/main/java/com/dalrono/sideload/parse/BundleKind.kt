package com.dalrono.sideload.parse

/** Detected bundle format. */
enum class BundleKind { APK, APKM, APKS_BUNDLETOOL, APKS_SAI, XAPK, ZIP_SPLITS }
