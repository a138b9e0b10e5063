// Stand-in for the app's backend API server, used by tests and by the README's start command.
// This file loads the drama catalogue (dramas.json) and the cover (cover.png) that the stand-in serves.
package com.selrivan.stub.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

/** One episode of a drama. videoIndex is 0-based, as the app expects. */
class StubEpisode(
    val videoId: Long,
    val videoIndex: Int,
    val playUrl: String,
    val coverUrl: String,
    val likeCount: Int
)

/** One drama (a "book" in the app's API) with its episodes in order. */
class StubDrama(
    val bookId: String,
    val title: String,
    val authorName: String,
    val descInfo: String,
    val tags: List<String>,
    val coverUrl: String,
    val favoriteCount: Int,
    val showNum: String,
    val episodes: List<StubEpisode>
)

/** The read-only catalogue: the dramas of the data file, with "{base}" already replaced. */
class StubCatalog(val dramas: List<StubDrama>) {

    private val byBookId = dramas.associateBy { it.bookId }
    private val byVideoId = dramas.flatMap { drama -> drama.episodes.map { it.videoId to (drama to it) } }.toMap()

    fun drama(bookId: String): StubDrama? = byBookId[bookId]

    fun episode(videoId: Long): Pair<StubDrama, StubEpisode>? = byVideoId[videoId]

    companion object {
        const val DATA_FILE_NAME = "dramas.json"

        /** This folder, as seen from the project root: the working directory of the tests. */
        private val DATA_DIR = File("stubs/server")

        /** The one placeholder PNG (8x8, grey) served for every cover and avatar. */
        val coverPng: ByteArray by lazy { File(DATA_DIR, "cover.png").readBytes() }

        /**
         * Reads the data file and replaces every "{base}" with [base] (no trailing slash), so that
         * cover and play URLs point back at this server.
         */
        fun load(text: String, base: String): StubCatalog {
            val root = JsonParser.parseString(text.replace("{base}", base)).asJsonObject
            val dramas = root.getAsJsonArray("dramas").map { element ->
                val d = element.asJsonObject
                val bookId = d.req("book_id")
                val episodes = d.getAsJsonArray("episodes").map { epElement ->
                    val e = epElement.asJsonObject
                    StubEpisode(
                        videoId = e.req("video_id").toLong(),
                        videoIndex = e.req("video_index").toInt(),
                        playUrl = e.req("play_url"),
                        coverUrl = e.req("cover_url"),
                        likeCount = e.req("like_count").toInt()
                    )
                }.sortedBy { it.videoIndex }
                require(episodes.isNotEmpty()) { "drama $bookId has no episodes" }
                StubDrama(
                    bookId = bookId,
                    title = d.req("title"),
                    authorName = d.req("author_name"),
                    descInfo = d.req("desc_info"),
                    tags = d.getAsJsonArray("book_tags").map { it.asString },
                    coverUrl = d.req("cover_url"),
                    favoriteCount = d.req("favorite_count").toInt(),
                    showNum = d.req("show_num"),
                    episodes = episodes
                )
            }
            return StubCatalog(dramas)
        }

        /** Reads stubs/server/dramas.json from the working directory (the project root). */
        fun readDataText(): String = File(DATA_DIR, DATA_FILE_NAME).readText(Charsets.UTF_8)

        private fun JsonObject.req(name: String): String {
            val value = get(name)
            require(value != null && !value.isJsonNull) { "missing field '$name' in $DATA_FILE_NAME" }
            return value.asString
        }
    }
}
