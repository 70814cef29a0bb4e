package com.tordetia.app.export

import com.tordetia.app.data.TextSpan

/** A piece of formatted text for line breaking; [space] marks whitespace. */
private data class Token(val text: String, val span: TextSpan, val space: Boolean)
