package com.selrivan.cyber_video_player.viewmodel

/**
 * The {code, msg, data} envelope of /api/user/favorite.
 */
data class FavoriteResponse(
    val code: Int,
    val msg: String?,
    val data: Any?
)

/**
 * The like answer as likeSuccess carries it, copied from the API's envelope.
 */
data class LikeVideoResponse(
    val code: Int,
    val msg: String?,
    val data: Unit?
)
