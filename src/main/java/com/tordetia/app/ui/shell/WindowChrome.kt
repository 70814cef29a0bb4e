/*
 * Supplies desktop window helpers: a vector app icon built on first read and cached, a minimum
 * frame size, and a window title derived from the current navigation route. The icon getter fills
 * the private cachedIcon once and returns that same instance on every later read, since nothing
 * clears it. The title function matches the route by exact value or prefix and falls back to the
 * bare app name.
 */
package com.tordetia.app.ui.shell

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import java.awt.Dimension

/** App icon vector, built on first access and cached. */
val tordetiaAppIcon: ImageVector
    get() {
        // Reads the field into a local once so the null check and the return see the same value.
        // The field is not synchronized, so two threads reading at once could each build an icon;
        // the last assignment is kept.
        var icon = cachedIcon
        if (icon != null) return icon
        // sky and blue are shared by several paths below, so changing one recolors every shape
        // that uses it.
        val sky = Color(0xFF6CC6F7)
        val blue = Color(0xFF1457DF)
        // The viewport equals the default size of 64, so path coordinates map one to one onto dp
        // at that size.
        icon = ImageVector.Builder(
            name = "Tordetia",
            defaultWidth = 64.dp,
            defaultHeight = 64.dp,
            viewportWidth = 64f,
            viewportHeight = 64f
        ).apply {
            // Background rounded square
            path(fill = SolidColor(Color.White)) {
                // The square spans 4 to 60. Each straight edge stops 8 units short of a corner,
                // and each quadTo uses the corner point as its control, giving rounded corners of
                // about radius 8.
                moveTo(12f, 4f)
                lineTo(52f, 4f)
                quadTo(60f, 4f, 60f, 12f)
                lineTo(60f, 52f)
                quadTo(60f, 60f, 52f, 60f)
                lineTo(12f, 60f)
                quadTo(4f, 60f, 4f, 52f)
                lineTo(4f, 12f)
                quadTo(4f, 4f, 12f, 4f)
                close()
            }
            // Cloud (gradient sky)
            path(fill = Brush.linearGradient(
                0f to sky,
                1f to Color(0xFF3F8CF0),
                start = Offset(26f, 6f),
                end = Offset(40f, 13f)
            )) {
                moveTo(25.5f, 14.5f)
                quadTo(26.5f, 5.5f, 35.5f, 5.5f)
                quadTo(41.5f, 5.5f, 40.5f, 9.5f)
                quadTo(39.5f, 12.5f, 33.5f, 12f)
                quadTo(28.5f, 11.8f, 25.5f, 14.5f)
                close()
            }
            // Stem (gradient sky → blue)
            path(fill = Brush.verticalGradient(
                0f to sky,
                1f to blue,
                startY = 16f,
                endY = 38f
            )) {
                // Trapezoid about 14 units wide at y=16, narrowing to 7.2 at y=37.5. The vertical
                // gradient runs over almost the same range, 16 to 38.
                moveTo(28.5f, 16f)
                lineTo(39f, 16f)
                quadTo(41f, 16f, 40.6f, 18.5f)
                lineTo(37.6f, 37.5f)
                lineTo(30.4f, 37.5f)
                lineTo(27.2f, 18.5f)
                quadTo(26.8f, 16f, 28.5f, 16f)
                close()
            }
            // Anchor (deep blue)
            path(fill = SolidColor(Color(0xFF4A8CF0))) {
                moveTo(30.2f, 38.5f)
                lineTo(37.8f, 38.5f)
                lineTo(34.6f, 50.5f)
                lineTo(33.4f, 50.5f)
                close()
            }
            // Paths paint in order, so this white round shape of radius 1.3, centered at (34,
            // 42.3), sits on top of the anchor drawn before it.
            path(fill = SolidColor(Color.White)) {
                moveTo(34f, 41f)
                quadTo(35.3f, 41f, 35.3f, 42.3f)
                quadTo(35.3f, 43.6f, 34f, 43.6f)
                quadTo(32.7f, 43.6f, 32.7f, 42.3f)
                quadTo(32.7f, 41f, 34f, 41f)
                close()
            }
            path(fill = SolidColor(Color.White)) {
                moveTo(33.7f, 43.4f)
                lineTo(34.3f, 43.4f)
                lineTo(34.15f, 49.5f)
                lineTo(33.85f, 49.5f)
                close()
            }
            path(fill = SolidColor(blue)) {
                moveTo(33.6f, 51.2f)
                lineTo(55f, 51.6f)
                lineTo(55f, 52.4f)
                lineTo(33.6f, 53.2f)
                close()
            }
        }.build()
        // Storing the icon before returning lets later reads take the early return.
        cachedIcon = icon
        return icon
    }

/** Minimum usable window size for the desktop shell. */
fun FrameWindowScope.applyDesktopWindowChrome() {
    // The AWT frame cannot be resized below this size; Dimension takes whole pixel counts.
    window.minimumSize = Dimension(DesktopWindow.MinWidthPx, DesktopWindow.MinHeightPx)
}

/** OS window title — updates per route so taskbar/title bar show context. */
fun tordetiaWindowTitle(route: String?): String = when {
    // Branches are tested top to bottom. Null, empty, blank and "home" all yield the bare name,
    // and the route is known to be non-null in every later branch.
    route.isNullOrBlank() || route == "home" -> "Tordetia"
    route == "notebooks" -> "Notes — Tordetia"
    // Prefix branches cover routes carrying an id, e.g. "notebook/42" gives "Notebook — Tordetia".
    route.startsWith("notebook/") -> "Notebook — Tordetia"
    route.startsWith("section/") -> "Section — Tordetia"
    route.startsWith("page/") -> "Page — Tordetia"
    route == "materials" -> "Materials — Tordetia"
    route.startsWith("material/") -> "Material — Tordetia"
    route == "review" -> "Review — Tordetia"
    route == "study" -> "Study — Tordetia"
    // This prefix has no slash, so any route beginning with "flashcards" matches.
    route.startsWith("flashcards") -> "Flashcards — Tordetia"
    route == "search" -> "Search — Tordetia"
    route == "graph" -> "The Web — Tordetia"
    route == "analytics" -> "Analytics — Tordetia"
    route == "progress" -> "Progress — Tordetia"
    route == "goals" -> "Goals — Tordetia"
    route == "achievements" -> "Achievements — Tordetia"
    route == "settings" -> "Settings — Tordetia"
    route == "trash" -> "Trash — Tordetia"
    route == "onboarding" -> "Welcome — Tordetia"
    else -> "Tordetia"
}

/**
 * Stays null until tordetiaAppIcon is first read.
 */
private var cachedIcon: ImageVector? = null
