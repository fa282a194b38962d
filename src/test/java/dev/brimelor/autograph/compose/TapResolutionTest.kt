/*
 * Builds boxes under one scope path "shop" and checks what taps at chosen points resolve to. The
 * cases are: a clickable with a described child, a marked node inside a clickable, a small
 * clickable reached by its touch target, an ignored box, a disabled clickable and empty space.
 */
@file:OptIn(ExperimentalTestApi::class)

package dev.brimelor.autograph.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import kotlin.test.Test
import kotlin.test.assertEquals

class TapResolutionTest {
    @Test
    fun tapsResolveToTheirAutocaptureTargets() = runComposeUiTest {
        setContent {
            Box(Modifier.size(300.dp).semantics { this[AutocaptureScopePath] = listOf("shop") }) {
                Box(Modifier.size(60.dp).testTag("buy").clickable {}) {
                    Box(Modifier.size(20.dp).semantics { contentDescription = "icon" })
                }
                Box(Modifier.offset(100.dp, 0.dp).size(60.dp).testTag("card").clickable {}) {
                    Box(Modifier.size(40.dp).semantics { this[AutocaptureInstrumented] = Unit }) {
                        Box(Modifier.size(20.dp).semantics { contentDescription = "star" })
                    }
                }
                Box(Modifier.offset(200.dp, 0.dp).size(10.dp).testTag("tiny").clickable {})
                Box(Modifier.offset(0.dp, 100.dp).size(60.dp).semantics { this[AutocaptureIgnored] = Unit }.clickable {})
                Box(Modifier.offset(100.dp, 100.dp).size(60.dp).testTag("off").clickable(enabled = false) {})
            }
        }
        // The unmerged tree keeps child semantics, such as descriptions and markers, as nodes of
        // their own.
        val root = onRoot(useUnmergedTree = true).fetchSemanticsNode()
        // Points are given in dp and converted with the test density.
        fun tapAt(x: Int, y: Int) = root.resolveTapAt(with(density) { Offset(x.dp.toPx(), y.dp.toPx()) })
        // The testTag "buy" is chosen over the child's description because testTag comes first in
        // identifierFrom.
        assertEquals(AutocaptureTarget("buy", listOf("shop")), tapAt(10, 10))
        // The marked box has no identifier, so the nearest identifier up the tapped chain, the
        // star's description, is used instead of "card".
        assertEquals(AutocaptureTarget("star", listOf("shop")), tapAt(110, 10))
        // The point lies outside tiny's 10dp bounds, so this hit relies on its enlarged touch
        // target.
        assertEquals(AutocaptureTarget("tiny", listOf("shop")), tapAt(215, 5))
        assertEquals(null, tapAt(10, 110))
        assertEquals(null, tapAt(110, 110))
        assertEquals(null, tapAt(250, 250))
    }
}
