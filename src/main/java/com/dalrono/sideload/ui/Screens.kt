/*
 * Draws the app's Compose screens: a home screen that starts file browsing, a help page, a page
 * for encrypted bundles, a settings page, and a preview of a parsed bundle before install. Each
 * screen only renders the state it is given and forwards taps to callbacks, so loading, errors,
 * install permission and split selection are all decided by the caller. The help, encrypted and
 * settings screens share SimplePage for a fixed back row over a scrolling body, and the settings
 * and preview cards share CardBlock for a titled, bordered block. PreviewScreen reads a
 * ParsedBundle and picks a two-column or one-column layout by available width, with an Install
 * button floating over both. Colours come from Ink throughout.
 */
package com.dalrono.sideload.ui

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.clickable
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.text.TextStyle
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Android
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import com.dalrono.sideload.parse.ParsedBundle
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import com.dalrono.sideload.parse.BundleKind
import com.dalrono.sideload.parse.ApkMetadata
import com.dalrono.sideload.parse.InstallCompare
import com.dalrono.sideload.parse.SizeFormat
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.res.stringResource
import com.dalrono.sideload.R
import com.dalrono.sideload.icons.EzGear

/**
 * Tagline shown under the app title on the home screen; as a public top-level const it is visible
 * outside this file too.
 */
const val EZ_TAGLINE = "No B.S. Just EZ"

/**
 * The settings button is pinned to the top-end corner over a centred column. While loading is true
 * the browse button is disabled and a spinner with a status line appears under the help button. A
 * non-blank error is drawn below that in the danger colour. The two are checked independently, so
 * both can show at once.
 */
@Composable
fun HomeScreen(
    onBrowse: () -> Unit,
    onHelp: () -> Unit,
    onSettings: () -> Unit,
    loading: Boolean = false,
    error: String? = null,
) {
    // safeDrawing insets keep both the pinned settings button and the column clear of the status
    // bar, cutouts and navigation bar.
    Box(
        Modifier
            .fillMaxSize()
            .background(Ink.bg)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        // Aligned inside the outer Box, so it overlays the column below instead of taking space
        // from it.
        IconButton(onClick = onSettings, modifier = Modifier.align(Alignment.TopEnd).padding(8.dp).size(56.dp, 48.dp)) {
            // The gear is placeholder art, so the button also carries its word; it is widened to hold it.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The gear is stroked from paths at draw time rather than loaded as an icon
                // resource.
                Canvas(Modifier.size(24.dp)) {
                    // s converts icon units to pixels: a 24 dp canvas on a density-3 screen is 72
                    // px wide, so s = 3.
                    val s = size.width / 24f
                    // scale the 24x24 icon geometry to the canvas size
                    fun scaled(p: android.graphics.Path) = p.asComposePath().apply {
                        // Each call converts the platform Path and applies the same uniform scale
                        // matrix, so both shapes land in the same canvas coordinates.
                        val t = Matrix()
                        t.scale(s, s)
                        transform(t)
                    }
                    // The stroke width is multiplied by s too, so the gear outline stays 2 icon
                    // units thick at any size (6 px in the example above).
                    drawPath(scaled(EzGear.path()), Ink.text, style = Stroke(2f * s, cap = StrokeCap.Round, join = StrokeJoin.Round))
                    // Drawn after the gear, so the marker paints on top of it.
                    drawPath(scaled(EzGear.marker()), Ink.text, style = Stroke(2f, cap = StrokeCap.Round, join = StrokeJoin.Round))
                }
                // One line with softWrap off keeps the small label from wrapping inside the 56 dp
                // button.
                Text("Settings", color = Ink.text, fontSize = 10.sp, lineHeight = 12.sp, letterSpacing = 0.sp, maxLines = 1, softWrap = false)
            }
        }
        Column(Modifier.fillMaxSize().padding(horizontal = 24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
            // The two weighted spacers split the leftover height 0.7 : 0.55. With 500 dp free,
            // about 280 dp goes above the mark and 220 dp goes between the subtitle and the browse
            // button, which lifts the branding above centre.
            Spacer(Modifier.weight(0.7f))
            SideloadMark(96.dp)
            Spacer(Modifier.height(16.dp))
            Text("EzApk", color = Ink.text, fontSize = 32.sp, fontWeight = FontWeight.SemiBold)
            Text(EZ_TAGLINE, modifier = Modifier.padding(top = 2.dp), color = Ink.accent, fontSize = 13.sp, letterSpacing = 1.sp)
            Text("Install APK and split bundles", modifier = Modifier.padding(top = 6.dp), color = Ink.muted, fontSize = 14.sp)
            Spacer(Modifier.weight(0.55f))
            // enabled follows !loading, so taps are ignored while a file is being read.
            Button(
                onClick = onBrowse,
                enabled = !loading,
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape = RoundedCornerShape(28.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Ink.accent, contentColor = Color(0xFF1A1030)),
            ) {
                Text("Browse files for APK / ZIP / XAPK", fontSize = 15.sp, fontWeight = FontWeight.Medium)
            }
            Spacer(Modifier.height(12.dp))
            OutlinedButton(
                onClick = onHelp,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Ink.text),
            ) { Text("How do I use this app?", fontSize = 14.sp) }
            // Shown only while loading. The spinner and text sit below both buttons, so the layout
            // above them does not shift.
            if (loading) {
                Spacer(Modifier.height(20.dp))
                CircularProgressIndicator(Modifier.size(28.dp), color = Ink.accent, strokeWidth = 3.dp)
                Text("Reading the file…", modifier = Modifier.padding(top = 8.dp), color = Ink.muted, fontSize = 13.sp)
            }
            // takeIf drops blank strings, so "" or whitespace renders nothing, the same as null.
            error?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(16.dp))
                Text(it, color = Ink.danger, fontSize = 14.sp, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.height(28.dp))
        }
    }
}

/**
 * Static help steps built from Paragraph and Callout inside SimplePage. Only the "Build Number"
 * callout responds to taps.
 */
@Composable
fun HelpScreen(onBack: () -> Unit) = SimplePage("How do I use this app?", onBack) {
    // The context is read here, during composition, because the click lambda below runs outside
    // composition where LocalContext cannot be read.
    val context = LocalContext.current
    Paragraph("1. Install ADB.\nSideload on Windows needs ADB and a debug-enabled Android phone. Install Platform Tools on Windows, or Termux (Android) / Linux or macOS Terminal, then test your device with `adb devices`.")
    Callout("Why do we need ADB?", "For installing and removing Android apps from a connected phone.", Color(0xFF16820a))
    Paragraph("2. Enable debugging on your phone.\nOpen the Settings menu in your phone's navigation panel, tap the search icon, then search for \"Build number\". Tap it 10 times — this allows Developer Options to appear.")
    Callout("Build Number Link", "Tap deep-links you to the screen below.", Color(0xFF0f5fae))
    // With an empty body the note shows only its title. onClick makes the whole note open the
    // system device-info settings. FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even if the
    // context is not an Activity.
    Callout("Build Number", "", Color(0xFF0f5fae), onClick = { context.startActivity(Intent(Settings.ACTION_DEVICE_INFO_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) })
    Paragraph("Enable this switch\nThis authorizes ADB to install and remove apps over your connection. Your computer's RSA key will be trusted and no further confirmation popups should appear.\nIf confirmation popups or `unauthorized` still appear, reconnect the phone and run `adb kill-server`, `adb start-server`, and `adb devices` in ADB Shell or Termux.")
    Callout("Last step: enable USB debugging for ADB commands, tap OK to the security warning.", "", Color(0xFF16820a))
    Paragraph("3. Done!\nYour phone will remain unlocked until your computer disconnects via ADB. You can now safely remove the USB cable.")
}

// Screen shown when a file cannot be opened because it is an encrypted bundle.
@Composable
fun EncryptedScreen(fileName: String, onBack: () -> Unit, onBrowse: () -> Unit) {
    // The file name is shown muted above the explanation. The button calls onBrowse, so another
    // file can be picked straight from this page without going back first.
    SimplePage("Can\u2019t open this file", onBack) {
        Text(fileName, color = Ink.muted, fontSize = 13.sp, modifier = Modifier.padding(bottom = 12.dp))
        Text(
            "This looks like an old encrypted .apkm file (used around 2020). It is not a regular ZIP, " +
                "and EzApk cannot decrypt it — only the installer from the site that made it can.",
            color = Ink.text,
            fontSize = 15.sp,
            lineHeight = 22.sp,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            "Newer .apkm downloads are ordinary ZIP archives and will open here. " +
                "If you still have the original listing, try downloading the file again.",
            color = Ink.muted,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
        Spacer(Modifier.height(20.dp))
        Button(
            onClick = onBrowse,
            colors = ButtonDefaults.buttonColors(containerColor = Ink.accent, contentColor = Color(0xFF1A1030)),
            shape = RoundedCornerShape(24.dp),
        ) { Text("Open another file") }
    }
}

/**
 * The title is emitted as a sibling above the bordered Column, not inside it, so it stacks in
 * whatever column calls CardBlock. The content lambda runs in ColumnScope, so callers can use
 * column modifiers such as weight. Padding comes last in the chain, so it spaces the content
 * inside both the border and the fill.
 */
@Composable
private fun CardBlock(title: String, content: @Composable ColumnScope.() -> Unit) {
    Text(title, color = Ink.slate, modifier = Modifier.padding(bottom = 6.dp), style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold))
    Column(
        Modifier.fillMaxWidth().border(1.dp, Ink.line, RoundedCornerShape(14.dp)).background(Ink.card, RoundedCornerShape(14.dp)).padding(14.dp),
        content = content,
    )
}

/**
 * Two CardBlocks on a SimplePage. canInstall changes only the status text and its colour; the
 * button calls onOpenUnknownApps in both states.
 */
@Composable
fun SettingsScreen(versionName: String, gitHash: String, canInstall: Boolean, onOpenUnknownApps: () -> Unit, onBack: () -> Unit) {
    SimplePage("Settings", onBack) {
        CardBlock("Install unknown apps") { settingsInstallContent(canInstall, onOpenUnknownApps) }
        Spacer(Modifier.height(16.dp))
        CardBlock("About") { settingsAboutContent(versionName, gitHash) }
    }
}

/**
 * The title row stays fixed and only the inner Column scrolls. Because padding comes after
 * verticalScroll, it is applied to the scrolled content and moves with it.
 */
@Composable
private fun SimplePage(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().background(Ink.bg).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Row(Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Text("‹", color = Ink.text, style = TextStyle(fontSize = 26.sp)) }
            Text(title, color = Ink.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
            content = content
        )
    }
}

/**
 * Public, unlike the other helpers here. The bottom padding spaces consecutive paragraphs, and
 * newlines in text break the step heading from its body.
 */
@Composable
fun Paragraph(text: String) = Text(
    text,
    color = Ink.text,
    fontSize = 15.sp,
    lineHeight = 22.sp,
    modifier = Modifier.padding(bottom = 14.dp)
)

/** A coloured note in the help steps; with [onClick] the whole note is a link. */
@Composable
private fun Callout(title: String, body: String, color: Color, onClick: (() -> Unit)? = null) {
    // clip comes before background, so the fill is rounded. clickable sits after the clip and
    // before the inner padding, so the tap ripple covers the whole rounded note. When onClick is
    // null, then(Modifier) adds nothing and the note is not interactive.
    Column(
        Modifier.fillMaxWidth().padding(bottom = 14.dp).clip(RoundedCornerShape(12.dp)).background(color)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(14.dp),
    ) {
        Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // A blank body skips the second Text, so title-only notes have no empty gap.
        if (body.isNotBlank()) Text(body, color = Color.White, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
    }
}

/**
 * The message text and its colour (ok or warn) follow canInstall. The button is shown in both
 * states.
 */
@Composable
private fun settingsInstallContent(canInstall: Boolean, onOpenUnknownApps: () -> Unit) {
    Text(
        if (canInstall) "EzApk is allowed to install apps." else "EzApk is not allowed to install apps yet.",
        color = if (canInstall) Ink.ok else Ink.warn,
        fontSize = 15.sp,
    )
    Spacer(Modifier.height(10.dp))
    Button(
        onClick = onOpenUnknownApps,
        shape = RoundedCornerShape(20.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Ink.accent, contentColor = Color(0xFF1A1030)),
    ) { Text("Open system setting") }
}

/**
 * The app name comes from string resources. The version and build hash are printed exactly as
 * passed in, with no formatting.
 */
@Composable
private fun settingsAboutContent(versionName: String, gitHash: String) {
    Text(stringResource(R.string.app_name), color = Ink.text, fontSize = 16.sp, fontWeight = FontWeight.Medium)
    Text("Version $versionName", color = Ink.muted, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
    Text("Build $gitHash", color = Ink.muted, fontSize = 14.sp)
}

/**
 * The outer Box lets the Install button overlay the content, and BoxWithConstraints measures the
 * width that remains after insets. At 700 dp or more, the body splits into two equal columns: info
 * that scrolls on its own on the left, and splits in a lazy list on the right. Below that width,
 * everything is in one scrolling column with rows drawn by SplitRow. Both paths pass a split's zip
 * path, or its display name when the path is blank, to onToggleSplit. onInstall is wired
 * regardless of canInstall, which only controls the PermissionNote card.
 */
@Composable
fun PreviewScreen(
    bundle: ParsedBundle,
    canInstall: Boolean,
    onBack: () -> Unit,
    onToggleSplit: (zipPath: String) -> Unit,
    onInstall: () -> Unit,
    onAllowUnknown: () -> Unit,
) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Ink.bg)
            .windowInsetsPadding(WindowInsets.safeDrawing)
    ) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // For example, a 411 dp phone takes the single-column branch, while a 1280 dp
            // landscape tablet takes the two-column one.
            val wide = maxWidth >= 700.dp

            Column(Modifier.fillMaxSize()) {
                Row(Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }

                // weight(1f) gives the body all the height below the back row, so both branches
                // end above the bottom inset.
                if (wide) {
                    Row(
                        Modifier
                            .weight(1f)
                            .padding(horizontal = 20.dp),
                        horizontalArrangement = Arrangement.spacedBy(20.dp),
                    ) {
                        // Left: app info + permission + notes (scrolls itself)
                        Column(
                            Modifier
                                .weight(1f)
                                .verticalScroll(rememberScrollState())
                        ) {
                            AppHeader(bundle)
                            Spacer(Modifier.height(16.dp))
                            InfoCards(bundle)
                            PermissionNote(canInstall, onAllowUnknown)
                            WarningNotes(bundle)
                            // Leaves room so the last note can scroll clear of the floating
                            // Install button.
                            Spacer(Modifier.height(88.dp)) // FAB clearance
                        }
                        // Right: splits (fills remaining height)
                        Column(Modifier.weight(1f)) {
                            Text(
                                "Splits",
                                color = Ink.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                            )
                            Spacer(Modifier.height(8.dp))
                            // A LazyColumn needs a bounded height, which this weight provides. The
                            // narrow branch instead composes splits with a plain forEach inside
                            // its scrolling column.
                            SplitsList(bundle, onToggleSplit, Modifier.weight(1f))
                        }
                    }
                } else {
                    Column(
                        Modifier
                            .weight(1f)
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 20.dp)
                    ) {
                        AppHeader(bundle)
                        Spacer(Modifier.height(16.dp))
                        InfoCards(bundle)
                        PermissionNote(canInstall, onAllowUnknown)
                        WarningNotes(bundle)
                        Spacer(Modifier.height(12.dp))
                        Text(
                            "Splits",
                            color = Ink.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                        )
                        Spacer(Modifier.height(8.dp))
                        // Every split row is composed at once here, not lazily.
                        bundle.splits.forEach { split ->
                            SplitRow(split.displayName, split.kind, split.configValue,
                                split.sizeBytes, split.selected,
                                onToggle = { onToggleSplit(split.zipPath.ifBlank { split.displayName }) })
                        }
                        // 96 dp matches the bottom content padding of SplitsList, keeping the last
                        // row above the Install button in both layouts.
                        Spacer(Modifier.height(96.dp)) // FAB clearance
                    }
                }
            }
        }

        // Install button, anchored bottom-end.
        ExtendedFloatingActionButton(
            onClick = onInstall,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(20.dp),
            shape = RoundedCornerShape(28.dp),
            containerColor = Ink.accent,
            contentColor = Color(0xFF1A1030),
        ) {
            // Decorative icon with no description, since the "Install" label follows it.
            Icon(Icons.Default.Android, contentDescription = null)
            Text("Install", fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Shows the icon, the app name (up to two lines, then ellipsis) and a label for the bundle kind.
 * The when is used as an expression, so it must cover every BundleKind value; both APKS kinds
 * share one label.
 */
@Composable
private fun AppHeader(bundle: ParsedBundle) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppIcon(bundle, size = 84.dp)
        Spacer(Modifier.height(12.dp))
        Text(
            bundle.displayAppName(),
            color = Ink.text,
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        Text(
            when (bundle.kind) {
                BundleKind.APK -> "APK"
                BundleKind.APKM -> "APKM bundle"
                BundleKind.APKS_BUNDLETOOL -> "APKS bundle"
                BundleKind.APKS_SAI -> "APKS bundle"
                BundleKind.XAPK -> "XAPK bundle"
                BundleKind.ZIP_SPLITS -> "Split ZIP"
            },
            color = Ink.muted,
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

/**
 * A null iconBytes, a null result from decodeByteArray, or any exception thrown while decoding all
 * leave bmp null, which selects the letter fallback.
 */
@Composable
fun AppIcon(bundle: ParsedBundle, size: Dp) {
    val bmp = bundle.iconBytes?.let {
        runCatching {
            BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap()
        }.getOrNull()
    }
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(18.dp))
            .background(Ink.surfaceHigh),
        contentAlignment = Alignment.Center,
    ) {
        // The image is cropped to fill the square, and the 18 dp clip rounds its corners.
        if (bmp != null) {
            Image(
                bitmap = bmp,
                contentDescription = bundle.displayAppName(),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // No decodable icon: show the first letter of the app name instead.
            Text(
                bundle.displayAppName().take(1).uppercase(),
                color = Ink.accent,
                fontSize = (size.value * 0.4f).sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Five CardBlocks separated by 10 dp spacers. The selected-splits line appears only for non-APK
 * kinds, and "none detected" is shown when no installed copy was found.
 */
@Composable
private fun InfoCards(bundle: ParsedBundle) {
    CardBlock("File size") {
        Text(SizeFormat.bytes(bundle.sizeBytes), color = Ink.text, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        if (bundle.kind != BundleKind.APK) {
            Text("Selected splits: ${SizeFormat.bytes(bundle.selectedSize)}", color = Ink.muted, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
        }
    }
    Spacer(Modifier.height(10.dp))
    CardBlock("Version") {
        Text("New: ${versionLine(bundle.versionName, bundle.versionCode)}", color = Ink.text, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        Text("Installed: ${bundle.installed?.let { versionLine(it.versionName, it.versionCode) } ?: "none detected"}", color = Ink.muted, fontSize = 15.sp, modifier = Modifier.padding(top = 4.dp))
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
    CardBlock("Signing certificate SHA-256") {
        // Null certSha256 shows a placeholder message. The small size and line height suit a long
        // hex digest.
        Text(
            bundle.certSha256 ?: "Not available until the base APK can be read on the phone.",
            color = Ink.text,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
    }
}

/**
 * Builds the version text and treats a blank name as missing. For example: ("2.1", 45) gives "2.1
 * (45)", ("", 45) gives "(45)", ("2.1", null) gives "2.1", and (null, null) gives "Unknown".
 */
private fun versionLine(name: String?, code: Long?): String {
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
    // The early return emits nothing when permission is granted, including the spacer, so no gap
    // is left behind.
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

/**
 * Renders each of the bundle's warnings as its own card, separated by a spacer.
 */
@Composable
private fun WarningNotes(bundle: ParsedBundle) {
    // The spacer comes before each card, so the first warning is also spaced from the card above,
    // and an empty list adds no space.
    for (w in bundle.warnings) {
        Spacer(Modifier.height(10.dp))
        Card(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Ink.surfaceHigh),
        ) {
            Text(w, Modifier.padding(14.dp), color = Ink.warn, fontSize = 13.sp)
        }
    }
}

/**
 * Lazy list of the bundle's splits. Tapping a row's eye button passes that row's zip path
 * (its display name when the path is blank, as in the list key)
 * to [onRowSelect].
 */
@Composable
private fun SplitsList(
    bundle: ParsedBundle,
    onRowSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The 96 dp bottom content padding lets the last row scroll clear of the floating Install
    // button.
    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(bottom = 96.dp),
    ) {
        // Lazy list keys must be unique, so two splits that share a zip path, or share a display
        // name while both paths are blank, would collide.
        items(
            bundle.splits,
            // Key on the zip path; fall back to the display name when the path is blank.
            key = { s -> s.zipPath.ifBlank { s.displayName } },
        ) { s ->
            // Row shape: [text column][eye]. Only the eye button routes taps to the callback.
            Row(
                Modifier
                    .padding(vertical = 3.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    Modifier
                        .padding(horizontal = 12.dp, vertical = 10.dp)
                        .weight(1f),
                ) {
                    // Rows with no badge use the bright text colour; badged rows are dimmed.
                    Text(
                        s.displayName,
                        color = if (s.badge.isBlank()) Ink.textBright else Ink.textDim,
                        fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    )
                    // With a badge the caption is the badge, the formatted size, then the entry
                    // count with the label_entries string, joined by " · ". Without a badge it
                    // starts at the size.
                    val rowCaption = buildList {
                        if (s.badge.isNotBlank()) add(s.badge)
                        add(SizeFormat.bytes(s.sizeBytes))
                        add("${s.entryCount} ${stringResource(R.string.label_entries)}")
                    }.joinToString(" · ")
                    // needsWarn switches only the caption to the warn colour; the name keeps its
                    // own colour.
                    Text(
                        rowCaption,
                        color = if (s.needsWarn) Ink.warn else Ink.textDim,
                        fontSize = 11.sp,
                    )
                }
                // Uses the same fallback as the list key, so the callback receives the row's key.
                IconButton(onClick = { onRowSelect(s.zipPath.ifBlank { s.displayName }) }) {
                    Icon(
                        Icons.Default.Visibility, contentDescription = stringResource(R.string.cd_view_contents),
                        tint = Ink.accent, modifier = Modifier.size(18.dp),
                    )
                }
            }
        }
    }
}
