package com.tordetia.app.ui.common

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.tordetia.app.ui.theme.IconSizes

/**
 * Each lambda is built once, when the object initialises, and every caller shares that instance.
 * The close icon has no content description, so screen readers skip it.
 */
internal object ComposableSingletonsSnackbarsKt {
  // Compact close icon.

  val closeIconLambda: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Close, contentDescription = null, modifier =
        Modifier.size(IconSizes.compact), tint = MaterialTheme.colorScheme.onSurfaceVariant)
  }

  // Renders a snackbar with TordetiaSnackbar.

  val snackbarLambda: @Composable (SnackbarData) -> Unit = { it: SnackbarData ->
    TordetiaSnackbar(it)
  }
}
