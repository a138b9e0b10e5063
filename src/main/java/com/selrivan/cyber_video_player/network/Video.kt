/*
 * Holds one video entry: its URLs, like state, book link and mutable optional fields that are set
 * after construction. Equality and hashing use only five of the constructor fields.
 */
package com.selrivan.cyber_video_player.network

data class Video(
    val video_id: Long,
    val play_url: String?,
    val cover_url: String?,
    var like_count: Int,
    val book_id: String?,
    val video_tags: List<String>?,
    var video_index: Int,
    var book_info: BookInfo?,
    var is_like: Boolean = false,
    var is_favorite: Boolean = false
) {
    // 可选字段
    var favorite_count: Int = 0
    var subTitle: String? = null
    var bookTag: String? = null
    var authorName: String? = null
    var totalNumber: Int = 0
    var posi: Long = 0
    var dura: Long = 0
    var title: String? = null
    var isHistory: Boolean = false
    
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Video) return false
        // Only these five fields decide equality. Two entries differing only in is_like or title
        // are equal, but two differing only in like_count are not.
        return video_id == other.video_id &&
                play_url == other.play_url &&
                cover_url == other.cover_url &&
                like_count == other.like_count  &&
                book_id == other.book_id
    }
    
    override fun hashCode(): Int {
        // Mirrors equals with multiplier 31, and a null string adds 0. For example, video_id 1,
        // like_count 0 and all strings null give 1, 31, 961, 29791, 923521.
        var result = video_id.hashCode()
        result = 31 * result + (play_url?.hashCode() ?: 0)
        result = 31 * result + (cover_url?.hashCode() ?: 0)
        result = 31 * result + like_count
        result = 31 * result + (book_id?.hashCode() ?: 0)
        return result
    }
}
