/*
 * Pairs a document id with an integer count in one plain value.
 */
package com.tordetia.app.data.db

data class QuestionCount(
    val documentId: String,
    val count: Int
)
