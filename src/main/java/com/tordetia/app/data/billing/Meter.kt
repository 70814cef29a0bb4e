package com.tordetia.app.data.billing

/** One weekly meter -- the thing a plan actually limits. */
enum class Meter { AI_ACTIONS, UPLOADS, FLASHCARDS }
