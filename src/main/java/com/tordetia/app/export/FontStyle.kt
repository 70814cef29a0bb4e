package com.tordetia.app.export

enum class FontStyle { REGULAR, BOLD, ITALIC, BOLD_ITALIC;

    companion object {
        /**
         * BOLD_ITALIC is checked first so that bold alone cannot shadow it.
         */
        fun of(bold: Boolean, italic: Boolean): FontStyle = when {
            bold && italic -> BOLD_ITALIC
            bold -> BOLD
            italic -> ITALIC
            else -> REGULAR
        }
    }
}
