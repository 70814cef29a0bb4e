/*
 * Defines a three-way value: ALL, SOME or NONE.
 */
package com.tordetia.app.ui.review

enum class Tri { ALL, SOME, NONE }
