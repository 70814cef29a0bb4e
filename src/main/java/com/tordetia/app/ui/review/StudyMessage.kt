/*
 * Pairs a message's text with a flag marking whether the user sent it.
 */
package com.tordetia.app.ui.review

data class StudyMessage(val fromUser: Boolean, val text: String)
