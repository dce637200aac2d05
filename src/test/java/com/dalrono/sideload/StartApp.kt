package com.dalrono.sideload

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import com.dalrono.sideload.ui.AppScreenTest
import java.io.File
import org.junit.Test

/**
 * The README's start: MainActivity launched by Android (Robolectric), the file named by -Dezapk.file handed over
 * as the document the user picked (PickedDocuments stands in for the system's document provider), then what the
 * screen shows, top to bottom. Not a test: surefire runs it only when asked by name (-Dtest=StartApp).
 */
class StartApp : AppScreenTest() {

    @Test fun start() {
        System.getProperty("ezapk.file")?.takeIf { it.isNotBlank() }?.let { open(File(it).absoluteFile) }
        val lines = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { lines += "[$it]" }
            node.config.getOrNull(SemanticsProperties.ToggleableState)?.let { lines += "[checkbox: $it]" }
            node.children.forEach(::walk)
        }
        walk(app.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println(lines.joinToString("\n", "---- EzApk shows:\n", "\n----"))
    }
}
