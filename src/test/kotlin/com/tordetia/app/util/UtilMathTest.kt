package com.tordetia.app.util

import androidx.compose.ui.geometry.Offset
import com.tordetia.app.data.CanvasBox
import com.tordetia.app.data.TextSpan
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame

class UtilMathTest {
    @Test
    fun wikiLinksAreTrimmedAndDeduplicatedCaseInsensitively() {
        val text = "See [[ Alpha ]] and [[beta]], again [[ALPHA]] and [[  ]]\n[[not\nlink]]"
        assertEquals(listOf("Alpha", "beta"), WikiLinkParser.titles(text))
        assertEquals(4, WikiLinkParser.ranges(text).size)
    }

    @Test
    fun streakStartsYesterdayWhenTodayIsNotEdited() {
        assertEquals(2, StreakMath.streak(setOf(8L, 9L), 10L))
        assertEquals(3, StreakMath.streak(setOf(8L, 9L, 10L), 10L))
        assertEquals(0, StreakMath.streak(setOf(5L), 10L))
        assertEquals(0, StreakMath.streak(emptySet(), 10L))
    }

    @Test
    fun mathTextTurnsLatexIntoUnicode() {
        assertEquals("x² + y₁ ≤ (a+b)/2", MathText.toUnicode("\\(x^{2} + y_1 \\leq \\frac{a+b}{2}\\)"))
        assertEquals("Area = π r², angle 30°", MathText.toUnicode("Area = $\\pi r^2$, angle $30^{\\circ}$"))
        assertEquals("√(x+1) × 3", MathText.toUnicode("$$\\sqrt{x+1} \\times 3$$"))
        // Prices and plain prose stay as they are.
        assertEquals("costs $5 and $10", MathText.toUnicode("costs $5 and $10"))
        assertEquals("snake_case name", MathText.toUnicode("snake_case name"))
    }

    @Test
    fun gridSnapRoundsHalfToEven() {
        assertEquals(80f, GridMath.snap(60f))
        assertEquals(80f, GridMath.snap(100f))
        assertEquals(40f to 80f, GridMath.snapRect(30f, 70f))
    }

    @Test
    fun alignMoveSnapsTheNearestEdgeWithinSlop() {
        val other = CanvasBox(x = 100f, y = 300f, width = 200f, height = 50f, spans = emptyList())
        val guides = GridMath.alignMove(103f, 0f, 50f, 20f, listOf(other))
        assertEquals(-3f, guides.dx)
        assertEquals(100f, guides.x)
        assertEquals(null, guides.y)
    }

    @Test
    fun cameraMapsBetweenWorldAndScreenAndAnchorsZoom() {
        val cam = CanvasCamera(offsetX = 100f, offsetY = 0f, scale = 2f)
        assertEquals(Offset(120f, 40f), cam.toScreen(Offset(10f, 20f)))
        assertEquals(Offset(10f, 20f), cam.toWorld(Offset(120f, 40f)))
        assertEquals(listOf(-50f, 0f, 350f, 300f), cam.visibleWorld(800f, 600f).toList())
        val zoomed = cam.withScaleFit(Offset(10f, 10f), Offset(200f, 200f), 20f)
        assertEquals(CAMERA_MAX_SCALE, zoomed.scale)
        assertEquals(Offset(200f, 200f), zoomed.toScreen(Offset(10f, 10f)))
        // A narrow sheet is centred; an unchanged camera is returned as the same instance.
        assertEquals(290f, CanvasCamera(scale = 0.5f).clampToPage(1000f).offsetX)
        val fitting = CanvasCamera(offsetX = -100f, scale = 2f)
        assertSame(fitting, fitting.clampToPage(1000f))
        assertEquals(48f, CanvasCamera(offsetY = 500f).clampToPage(1000f).offsetY)
    }
}
