/*
 * Renders the on-device AI settings panel as a master switch, a one-line status message, and one
 * card per catalog model. Each card works out from the parameters whether its model is locked,
 * downloaded, selected or downloading, and turns those flags into a facts line, an optional
 * progress bar and one action button. The composable keeps no state of its own, so every user
 * action leaves through the callback parameters and the panel redraws from whatever values the
 * caller passes next. StatusLine is the shared helper for one-line status text.
 */
package com.tordetia.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tordetia.app.data.billing.Plan
import com.tordetia.app.llm.LlmCatalog
import com.tordetia.app.llm.LlmStatus
import java.util.Locale

/** Short, friendly blurbs so users can compare at a glance (the facts after them are derived). */
private val MODEL_BLURBS = mapOf(
    LlmCatalog.MATERIALS_1.id to "Quick and light: runs on almost any computer.",
    LlmCatalog.MATERIALS_2.id to "Fuller, clearer answers.",
    LlmCatalog.MATERIALS_3.id to "The most careful answers, for computers with a little more memory."
)

/**
 * The on-device AI panel in Settings.
 *
 * <p>Every row shows the download size and memory need as plain figures; models outside
 * [allowedModelIds] are shown locked and point to the plan that unlocks them.
 */
@Composable
fun LocalAiSection(
    status: LlmStatus,
    enabled: Boolean,
    downloadedModelId: String?,
    selectedModelId: String,
    onToggleEnabled: (Boolean) -> Unit,
    onSelectModel: (String) -> Unit,
    onDownload: (String) -> Unit,
    downloadedModelIds: Set<String> = emptySet(),
    allowedModelIds: Set<String> = LlmCatalog.ALL.map { it.id }.toSet(),
    onSeePlans: () -> Unit = {}
) {
    Column {
        Text("On-device AI", style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(8.dp))

        // Master switch.
        Row(modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column all the width the switch does not need, which keeps
            // the switch at the right edge even when the description wraps.
            Column(Modifier.weight(1f)) {
                Text("Use on-device AI", style = MaterialTheme.typography.titleMedium)
                Text("Runs privately on this computer — no internet needed after the one-time " +
                    "download. Your notes never leave it.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Spacer(Modifier.width(12.dp))
            Switch(checked = enabled, onCheckedChange = onToggleEnabled)
        }
        Spacer(Modifier.height(4.dp))
        // Only Unsupported, Loading and Failed show a line here. Download progress appears inside
        // the matching model card instead, and any other status shows nothing.
        when (status) {
            is LlmStatus.Unsupported -> StatusLine(
                "This computer can't run the on-device models (they need a 64-bit computer).", error = true)
            is LlmStatus.Loading -> StatusLine("Loading model into memory…")
            is LlmStatus.Failed -> StatusLine(status.message, error = true)
            else -> Unit
        }
        Spacer(Modifier.height(12.dp))

        // The choice itself: one row per model, in reverse ability order, with real numbers to compare.
        for (model in LlmCatalog.BY_ABILITY.reversed()) {
            // A model is locked when allowedModelIds lacks its id. With the default set built from
            // LlmCatalog.ALL, only models outside ALL would be locked.
            val locked = !allowedModelIds.contains(model.id)
            // The first plan whose limits include this model.
            val unlockedBy = Plan.entries.firstOrNull { it.limits.models.contains(model.id) }
            // A non-empty downloadedModelIds wins. Otherwise the single downloadedModelId is used,
            // and a null id gives an empty set, so no card shows as downloaded.
            val downloadedSet = if (downloadedModelIds.isNotEmpty()) downloadedModelIds
                else setOfNotNull(downloadedModelId)
            val isDownloaded = downloadedSet.contains(model.id)
            val isSelected = selectedModelId == model.id
            // The is-check smart-casts status, so modelId is read only from a Downloading status.
            val downloadingThis = status is LlmStatus.Downloading &&
                status.modelId == model.id
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
                    .clip(MaterialTheme.shapes.medium)
                    .clickable {
                        // Tapping a locked card opens plans, and tapping the card being downloaded
                        // does nothing. Any other card is selected on tap, even one not yet
                        // downloaded.
                        if (locked) onSeePlans()
                        else if (!downloadingThis) onSelectModel(model.id)
                    }
                    .padding(horizontal = 14.dp, vertical = 10.dp)
            ) {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            model.displayName,
                            Modifier.weight(1f),
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal
                        )
                        // Integer division by 1,048,576 drops any remainder, so 1,610,612,736
                        // bytes shows as 1536 MB.
                        Text(
                            "${model.sizeBytes / (1024 * 1024)} MB",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // A model with no blurb still gets a Text, with empty content.
                    Text(MODEL_BLURBS[model.id].orEmpty(),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface)
                    Text(
                        buildString {
                            if (locked) append("Comes with ${unlockedBy?.title ?: "a paid plan"} · ")
                            append(if (isDownloaded) "Downloaded · " else "")
                            // The figure is divided by 1000, and Locale.UK fixes a dot as the
                            // decimal mark, so a minRamMb of 3500 reads "3.5 GB".
                            append("needs about ${"%.1f".format(Locale.UK, model.minRamMb / 1000.0)} GB of memory")
                            if (model.gated) append(" · requires accepting the provider's license first")
                            // A locked model never says "selected", even when selectedModelId
                            // matches it.
                            append(if (isSelected && !locked) " · selected" else "")
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    if (downloadingThis) {
                        Spacer(Modifier.height(6.dp))
                        // downloadingThis is only true when status is Downloading, so status is one here.
                        val d = status
                        // The float division makes 300 of 1200 bytes give 0.25, shown as 25%.
                        // coerceIn caps an overshoot such as 1300 of 1200 at 1.0, so the bar never
                        // passes full.
                        val progress = (d.downloadedBytes.toFloat() / d.totalBytes).coerceIn(0f, 1f)
                        LinearProgressIndicator(progress = { progress },
                            modifier = Modifier.fillMaxWidth())
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "Downloading… ${(progress * 100).toInt()}% " +
                                "(${d.downloadedBytes / (1024 * 1024)} / ${d.totalBytes / (1024 * 1024)} MB)",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    // Exactly one branch renders, checked in this order. A downloading card shows
                    // no button, so a locked model that is downloading shows no plans button
                    // either.
                    when {
                        downloadingThis -> Unit
                        locked -> OutlinedButton(onClick = onSeePlans,
                            shape = MaterialTheme.shapes.small) {
                            Text("See ${unlockedBy?.title ?: "plans"}")
                        }
                        // Once the downloaded model is selected, the button turns disabled and
                        // reads "Active", so it cannot re-send the same selection.
                        isDownloaded -> OutlinedButton(onClick = { onSelectModel(model.id) },
                            enabled = !isSelected, shape = MaterialTheme.shapes.small) {
                            Text(if (isSelected) "Active" else "Use this")
                        }
                        else -> Button(onClick = { onDownload(model.id) },
                            shape = MaterialTheme.shapes.small) {
                            Text(if (model.gated) "Download (license needed)" else "Download")
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun StatusLine(text: String, error: Boolean = false) {
    Text(text, style = MaterialTheme.typography.bodySmall,
        color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant)
}
