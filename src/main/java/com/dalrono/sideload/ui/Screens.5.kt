package com.dalrono.sideload.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrono.sideload.parse.ApkMetadata
import com.dalrono.sideload.parse.BundleKind
import com.dalrono.sideload.parse.InstallCompare
import com.dalrono.sideload.parse.ParsedBundle
import com.dalrono.sideload.parse.SizeFormat

@Composable
private fun InfoCards(bundle: ParsedBundle) {
    CardBlock("File size") {
        Text(SizeFormat.bytes(bundle.archiveSize), color = Ink.text, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        // Only split bundles add the selected-splits total. A plain APK shows just the archive
        // size.
        if (bundle.kind != BundleKind.APK) {
            Text("Selected splits: ${SizeFormat.bytes(bundle.selectedSize)}", color = Ink.muted, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
        }
    }
    Spacer(Modifier.height(10.dp))
    CardBlock("Version") {
        Text("New: ${versionLine(bundle.versionName, bundle.versionCode)}", color = Ink.text, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        val installed = bundle.installed
        // A null installed record reads as "none detected" rather than "Unknown".
        Text("Installed: ${installed?.let { versionLine(it.versionName, it.versionCode) } ?: "none detected"}", color = Ink.muted, fontSize = 15.sp, modifier = Modifier.padding(top = 4.dp))
        // This text `when` has no else, so a new InstallCompare value won't compile until it gets
        // a message. The colour `when` below falls back to muted instead.
        Text(
            when (bundle.compare) {
                InstallCompare.NEW -> "This app is not currently installed (or isn’t visible to EzApk)."
                InstallCompare.UPGRADE -> "This is an upgrade over the installed version."
                InstallCompare.DOWNGRADE -> "This is a downgrade. Android usually rejects those."
                InstallCompare.SAME -> "This is the same version that is already installed."
                InstallCompare.SIGNATURE_MISMATCH -> "The signing certificate does not match the installed app. An update will fail unless you uninstall first."
                InstallCompare.UNKNOWN -> "EzApk could not compare this with an installed copy."
            },
            color = when (bundle.compare) {
                // NEW and UPGRADE show as ok, DOWNGRADE and SIGNATURE_MISMATCH as danger, and SAME
                // and UNKNOWN as muted.
                InstallCompare.NEW, InstallCompare.UPGRADE -> Ink.ok
                InstallCompare.DOWNGRADE, InstallCompare.SIGNATURE_MISMATCH -> Ink.danger
                else -> Ink.muted
            },
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
    Spacer(Modifier.height(10.dp))
    CardBlock("Package") {
        Text(bundle.packageName ?: "Unknown", color = Ink.text, fontSize = 15.sp)
    }
    Spacer(Modifier.height(10.dp))
    CardBlock("Minimum Android version") {
        Text(ApkMetadata.minSdkLabel(bundle.minSdk), color = Ink.text, fontSize = 15.sp)
    }
    Spacer(Modifier.height(10.dp))
    // A null hash shows an explanatory placeholder instead of an empty card.
    CardBlock("Signing certificate SHA-256") {
        Text(
            bundle.certSha256 ?: "Not available until the base APK can be read on the phone.",
            color = Ink.text,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
    }
}

private fun versionLine(name: String?, code: Long?): String {
    // Blank names count as missing, so name "1.2" with code 12 gives "1.2 (12)", name "" with code
    // 12 gives "(12)", and both null gives "Unknown".
    val n = name?.takeIf { it.isNotBlank() }
    return when {
        n != null && code != null -> "$n ($code)"
        n != null -> n
        code != null -> "($code)"
        else -> "Unknown"
    }
}

@Composable
private fun PermissionNote(granted: Boolean, onAllowUnknown: () -> Unit) {
    // Returning early also skips the leading spacer, so nothing at all is laid out once permission
    // is granted.
    if (granted) return
    Spacer(Modifier.height(10.dp))
    CardBlock("Permission needed") {
        Text(
            "Android will not let EzApk install apps until you allow it in system settings. Tap below, enable the toggle, then come back and tap Install app.",
            color = Ink.text,
            fontSize = 14.sp,
        )
        Spacer(Modifier.height(10.dp))
        Button(
            onClick = onAllowUnknown,
            shape = RoundedCornerShape(20.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Ink.accent, contentColor = Color(0xFF1A1030)),
        ) { Text("Open install settings") }
    }
}
