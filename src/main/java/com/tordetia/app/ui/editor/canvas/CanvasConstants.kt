package com.tordetia.app.ui.editor.canvas

/** Max gap between two taps to count as a double tap. */
internal const val DOUBLE_TAP_MS = 300L

/** Max distance between two taps to count as a double tap — screen px, touch-sized. */
internal const val DOUBLE_TAP_SLOP_PX = 36f

/** Screen px a pan must exceed before it counts as a stroke. */
internal const val STROKE_SLOP_PX = 12f

/** How long a touch must hold still before it starts moving a box. */
internal const val BOX_DRAG_HOLD_MS = 300L

/** Screen px a press must be within of a connector to hit it. */
internal const val CONNECTOR_HIT_SLOP_PX = 14f
