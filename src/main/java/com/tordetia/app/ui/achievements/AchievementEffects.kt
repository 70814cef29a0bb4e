package com.tordetia.app.ui.achievements

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Runs the full achievement unlock sequence:
 *
 *   spring in → ting + vibrate → 3× fast decaying wiggle
 *     → expand → dismiss after 2.5 s
 */
internal suspend fun CoroutineScope.runAchievementEffects(
    circleScale: Animatable<Float, AnimationVector1D>,
    notifier: AchievementNotifier,
    wiggle: Animatable<Float, AnimationVector1D>,
    expanded: MutableState<Boolean>
) {
    // Spring into view with a medium bounce
    circleScale.springTo(
        1f,
        spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessMedium
        )
    )

    // Vibration and ting run concurrently with the wiggle
    launch { vibrateThrice() }
    launch { playTing() }

    // 3× decaying shake  ±9 → ±7 → ±4
    wiggle.buzzPhase(9f)
    wiggle.buzzPhase(7f)
    wiggle.buzzPhase(4f)

    // Expansion waits for all three phases, about 780 ms of wiggle.
    expanded.value = true

    // Hold before dismissing
    delay(2_500L)

    // Dismissal counts its 2.5 s from expansion.
    notifier.dismissCurrent()
}

/**
 * Each phase snaps without easing and lasts 260 ms (90 + 90 + 80); it ends at 0, so the wiggle
 * rests centred.
 */
private suspend fun Animatable<Float, AnimationVector1D>.buzzPhase(amplitude: Float) {
    snapTo(amplitude);  delay(90)
    snapTo(-amplitude); delay(90)
    snapTo(0f);         delay(80)
}
