package com.tordetia.app.data.repo

internal val SUPPORTED_BACKUP_VERSIONS = setOf(1)

private val WHITESPACE = Regex("\\s+")
/**
 * Group 1 is the text inside brackets: "[[Home]]" captures "Home".
 */
internal val WIKI_LINK = Regex("\\[\\[([^\\]]+)\\]\\]")
