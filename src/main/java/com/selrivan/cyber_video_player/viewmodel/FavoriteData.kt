/*
 * Holds whether a favorite action succeeded, together with a favorite count.
 */
package com.selrivan.cyber_video_player.viewmodel

class FavoriteData(
    val success: Boolean,
    val favoriteCount: Int,
)
