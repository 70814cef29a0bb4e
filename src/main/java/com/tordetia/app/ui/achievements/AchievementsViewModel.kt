/*
 * Computes the achievement list shown on screen from the analytics repository. Each contribution
 * change reloads the stats, and the stats, total time and contributions then go together to the
 * achievement repository. The companion factory builds both repositories from the application
 * object.
 */
package com.tordetia.app.ui.achievements

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.tordetia.app.TordetiaApp
import com.tordetia.app.data.analytics.Achievement
import com.tordetia.app.data.analytics.AchievementRepository
import com.tordetia.app.data.analytics.AnalyticsRepository
import com.tordetia.app.data.analytics.AnalyticsStats
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class AchievementsViewModel(
    private val analytics: AnalyticsRepository,
    private val achievements: AchievementRepository,
) : ViewModel() {
    // Reloads the stats whenever contributions change; falls back to empty stats if loading fails.
    private val statsFlow = analytics.observeContributions().map {
        // The emitted contributions are ignored here; that flow only signals when to call getStats
        // again.
        try {
            analytics.getStats()
        } catch (e: Exception) {
            AnalyticsStats()
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), AnalyticsStats())

    /**
     * Combine emits only once all three sources have produced a value, so until then collectors
     * see the empty list; WhileSubscribed(5000) keeps the upstream running five seconds after the
     * last collector leaves.
     */
    val uiState: StateFlow<List<Achievement>> =
        combine(statsFlow, analytics.totalTimeMs, analytics.observeContributions()) { stats, time, contribs ->
            achievements.achievementsFor(stats, time, contribs)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    companion object {
        fun factory(app: TordetiaApp): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // The requested modelClass is ignored, so the unchecked cast holds only when this
            // factory is asked for an AchievementsViewModel.
            override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
                val analytics = app.analytics
                @Suppress("UNCHECKED_CAST")
                return AchievementsViewModel(analytics, AchievementRepository(analytics)) as T
            }
        }
    }
}
