package com.tordetia.app.ui.shell

/** One entry in a breadcrumb trail; [route] may be null. */
data class Crumb(val label: String, val route: String?)
