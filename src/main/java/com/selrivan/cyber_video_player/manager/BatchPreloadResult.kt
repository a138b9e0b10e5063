/*
 * Carries counts from a batch preload, plus a string paired with each failure's exception.
 */
package com.selrivan.cyber_video_player.manager

data class BatchPreloadResult(
    val total: Int,
    val success: Int,
    val failed: Int,
    val errors: List<Pair<String, Exception>>
)
