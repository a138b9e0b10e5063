/*
 * Book detail model whose equality and hash use only five fields, so copies differing in tags,
 * description, favorite flag or video list compare equal.
 */
package com.selrivan.cyber_video_player.network

import androidx.annotation.Keep

@Keep
data class BookInfo(
    val book_id: String,
    val title: String?,
    val cover_url: String?,
    val book_tags: List<String>?,
    var favorite_count: Int,
    val author_name: String?,
    val desc_info: String?,
    val video_total: Int,
    val show_num: String? = null,
    val is_favorite: Boolean = false,
    var video_list: List<Video> = emptyList()
) {
    /**
     * Declared outside the constructor, so copy, toString and equality ignore it; it starts at 0.
     */
    var errorCode: Int = 0

    // 只比较 book_id、title、cover_url、favorite_count、author_name
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BookInfo) return false
        return book_id == other.book_id && title == other.title &&
            cover_url == other.cover_url && favorite_count == other.favorite_count &&
            author_name == other.author_name
    }

    override fun hashCode(): Int {
        var result = book_id.hashCode()
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (cover_url?.hashCode() ?: 0)
        // favorite_count is added directly as an Int; overflow in 31 * result simply wraps.
        result = 31 * result + favorite_count
        result = 31 * result + (author_name?.hashCode() ?: 0)
        return result
    }
}
