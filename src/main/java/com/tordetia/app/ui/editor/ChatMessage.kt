/*
 * A message text flagged by whether the user sent it.
 */
package com.tordetia.app.ui.editor

data class ChatMessage(
    val fromUser: Boolean,
    val text: String,
)
