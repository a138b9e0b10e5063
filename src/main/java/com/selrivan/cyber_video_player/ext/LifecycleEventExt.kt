/*
 * Forwards each event of the given Lifecycle to onEvent while this composable stays in
 * composition, and removes the observer when it leaves.
 */
package com.selrivan.cyber_video_player.ext

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

@Composable
fun RememberLifecycleEvent(
    lifecycle: Lifecycle, onEvent: (Lifecycle.Event) -> Unit
) {
    // Keyed on lifecycle only: a new onEvent with the same lifecycle is not used.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            onEvent(event)
        }

        lifecycle.addObserver(observer)

        onDispose {
            lifecycle.removeObserver(observer)
        }
    }
}
