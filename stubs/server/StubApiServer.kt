// Stand-in for the app's backend API server, used by tests and by the README's start command.
// It answers only the endpoints the app calls, on 127.0.0.1, from the catalogue in dramas.json,
// with the envelope {code, msg, data}. See README.md in this folder.
package com.selrivan.stub.server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

/**
 * The stand-in server. Typical test use:
 *
 *     val server = StubApiServer().start()        // free port on 127.0.0.1
 *     ... point the app's client at server.baseUrl ...
 */
class StubApiServer {

    private val lock = Any()
    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    private val store = StubStore()
    private var catalog = StubCatalog(emptyList())
    @Volatile
    private var server: HttpServer? = null
    private var failuresLeft = 0
    private var failureStatus = 500
    private val calls = mutableListOf<Pair<String, Map<String, String>>>()

    /** The bound port; valid after [start]. */
    val port: Int
        get() = checkNotNull(server) { "server not started" }.address.port

    /** "http://127.0.0.1:PORT/"; valid after [start]. */
    val baseUrl: String
        get() = "http://$HOST:$port/"

    /** Binds 127.0.0.1 on [port] (0 = a free port), loads the catalogue and starts serving. */
    fun start(port: Int = 0): StubApiServer {
        synchronized(lock) {
            check(server == null) { "already started" }
            val text = StubCatalog.readDataText()
            val http = HttpServer.create(InetSocketAddress(InetAddress.getByName(HOST), port), 0)
            val pool = Executors.newCachedThreadPool { runnable ->
                Thread(runnable, "stub-api-server").apply { isDaemon = true }
            }
            try {
                http.executor = pool
                http.createContext("/") { exchange -> handle(exchange) }
                catalog = StubCatalog.load(text, "http://$HOST:${http.address.port}")
                http.start()
            } catch (e: Exception) {
                http.stop(0)
                pool.shutdownNow()
                throw e
            }
            server = http
        }
        return this
    }

    // ---- test hooks ------------------------------------------------------------------------

    /** The SMS code last issued for [phone] and not yet used by sms_login, or null. */
    fun smsCodeFor(phone: String): String? = synchronized(lock) { store.smsCodes[phone] }

    /** Every watch event received so far, oldest first. */
    fun watchEvents(): List<WatchEvent> = synchronized(lock) { store.watchEvents.toList() }

    /** The user id ("u1", "u2", ...) behind a live access token, or null. */
    fun userIdForToken(token: String): String? = synchronized(lock) { store.userForAccessToken(token)?.id }

    /** The user id of the phone user made by sms_login for [phone], or null. */
    fun userIdForPhone(phone: String): String? = synchronized(lock) { store.findUserByPhone(phone)?.id }

    /** The user's favourite book ids, newest first. */
    fun favoriteBookIds(userId: String): List<String> =
        synchronized(lock) { store.users[userId]?.favoriteBookIds?.reversed() ?: emptyList() }

    /** The user's liked video ids, newest first. */
    fun likedVideoIds(userId: String): List<Long> =
        synchronized(lock) { store.users[userId]?.likedVideoIds?.reversed() ?: emptyList() }

    /** The fields of every call to [path] so far, oldest first. */
    fun callsTo(path: String): List<Map<String, String>> =
        synchronized(lock) { calls.filter { it.first == path }.map { it.second } }

    /** The next [count] calls to /api/... are answered with HTTP [httpStatus] and do nothing. */
    fun failNextCalls(count: Int, httpStatus: Int = 500) {
        synchronized(lock) {
            failuresLeft = count
            failureStatus = httpStatus
        }
    }

    // ---- HTTP ------------------------------------------------------------------------------

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            when {
                path.startsWith("/cover/") -> sendBytes(exchange, 200, "image/png", StubCatalog.coverPng)
                path.startsWith("/api/") -> handleApi(exchange, path)
                else -> sendJson(exchange, 404, envelope(404, "not found", null))
            }
        } catch (e: Exception) {
            runCatching { sendJson(exchange, 500, envelope(500, "服务器内部错误", null)) }
        } finally {
            exchange.close()
        }
    }

    private fun handleApi(exchange: HttpExchange, path: String) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val token = exchange.requestHeaders.getFirst("x-token")
        val (status, reply) = synchronized(lock) { answer(exchange.requestMethod, path, token, exchange.requestURI.rawQuery, body) }
        sendJson(exchange, status, reply)
    }

    /** Works out the HTTP status and the JSON reply of one API call. Runs under [lock]. */
    private fun answer(method: String, path: String, token: String?, query: String?, body: String): Pair<Int, Any> {
        if (failuresLeft > 0) {
            failuresLeft--
            return failureStatus to envelope(failureStatus, "服务器繁忙（stub 预设失败）", null)
        }
        val publicHandler = publicEndpoints[path]
        val userHandler = userEndpoints[path]
        if (publicHandler == null && userHandler == null) return 404 to envelope(404, "接口不存在", null)
        if (method != "POST") return 405 to envelope(405, "只支持 POST", null)
        val params = parseParams(query, body) ?: return 200 to fail(CODE_BAD_PARAMS, "请求体不是合法的 JSON")
        calls += path to params.values
        if (publicHandler != null) return 200 to publicHandler(params, token)
        val user = store.userForAccessToken(token) ?: return 401 to envelope(401, "未登录或登录已过期", null)
        return 200 to userHandler!!(params, user)
    }

    private fun sendJson(exchange: HttpExchange, status: Int, reply: Any) {
        sendBytes(exchange, status, "application/json; charset=utf-8", gson.toJson(reply).toByteArray(Charsets.UTF_8))
    }

    private fun sendBytes(exchange: HttpExchange, status: Int, contentType: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", contentType)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    // ---- request parameters ----------------------------------------------------------------

    /** Scalar request fields from the query string and from a JSON or form body. */
    private class Params(val values: Map<String, String>) {
        fun str(name: String): String? = values[name]

        fun int(default: Int, name: String): Int =
            str(name)?.trim()?.let { it.toIntOrNull() ?: it.toDoubleOrNull()?.toInt() } ?: default

        fun long(name: String): Long? =
            str(name)?.trim()?.let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() }

        fun bool(name: String): Boolean? = when (str(name)?.trim()?.lowercase()) {
            "true", "1" -> true
            "false", "0" -> false
            else -> null
        }

        /** page from 1, size 1..50. */
        fun page(): Int = int(1, "page").coerceAtLeast(1)
        fun size(): Int = int(10, "size").coerceIn(1, 50)
    }

    private fun parseParams(query: String?, body: String): Params? {
        val values = LinkedHashMap<String, String>()
        query?.let { parseForm(it, values) }
        val text = body.trim()
        if (text.startsWith("{")) {
            val json: JsonObject = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return null
            for ((key, value) in json.entrySet()) {
                if (value.isJsonNull) continue
                values[key] = if (value.isJsonPrimitive) value.asString else value.toString()
            }
        } else if (text.isNotEmpty()) {
            parseForm(text, values)
        }
        return Params(values)
    }

    private fun parseForm(text: String, into: MutableMap<String, String>) {
        for (pair in text.split('&')) {
            if (pair.isEmpty()) continue
            val key = URLDecoder.decode(pair.substringBefore('='), "UTF-8")
            into[key] = URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
        }
    }

    // ---- endpoints -------------------------------------------------------------------------

    /** Endpoints that need no token; they get the x-token header as it came (maybe null). */
    private val publicEndpoints: Map<String, (Params, String?) -> Any> = mapOf(
        "/api/account/device_login" to { p, _ -> deviceLogin(p) },
        "/api/account/get_sms_code" to { p, _ -> getSmsCode(p) },
        "/api/account/sms_login" to { p, _ -> smsLogin(p) },
        "/api/account/refresh_token" to { _, token -> refreshToken(token) }
    )

    /** Endpoints that need a live x-token (HTTP 401 otherwise). */
    private val userEndpoints: Map<String, (Params, StubUser) -> Any> = mapOf(
        "/api/recommend/books" to { p, u -> recommendBooks(p, u) },
        "/api/book/search" to { p, u -> searchBooks(p, u) },
        "/api/book/info" to { p, u -> bookInfo(p, u) },
        "/api/recommend/videos" to { p, u -> recommendVideos(p, u) },
        "/api/user/favorite" to { p, u -> favorite(p, u) },
        "/api/user/like" to { p, u -> like(p, u) },
        "/api/user/like_list" to { p, u -> likeList(p, u) },
        "/api/user/favorite_list" to { p, u -> favoriteList(p, u) },
        "/api/user/watched" to { p, u -> watched(p, u) },
        "/api/user/share" to { _, u -> share(u) },
        "/api/user/bind_code" to { p, u -> bindCode(p, u) }
    )

    private fun deviceLogin(p: Params): Any {
        val user = store.guestForDevice(p.str("device_id"))
        return ok(loginData(store.newSession(user)))
    }

    private fun getSmsCode(p: Params): Any {
        val phone = p.str("mobile")?.trim().orEmpty()
        if (!PHONE_PATTERN.matches(phone)) return fail(CODE_BAD_PARAMS, "手机号格式不正确")
        val code = store.newSmsCode(phone)
        println("[stub-server] SMS code for $phone: $code")
        return ok(null)
    }

    private fun smsLogin(p: Params): Any {
        val phone = p.str("mobile")?.trim().orEmpty()
        val code = p.str("code")?.trim().orEmpty()
        val expected = store.smsCodes[phone]
        if (expected == null || code != expected) return fail(CODE_BAD_SMS_CODE, "验证码错误或已失效")
        store.smsCodes.remove(phone)
        return ok(loginData(store.newSession(store.userForPhone(phone))))
    }

    /**
     * Takes the access token in the x-token header (the app sends no body). Never answers 401:
     * an unknown token gets code 1005, which the app treats as "log in as a guest".
     */
    private fun refreshToken(token: String?): Any {
        val session = store.findSessionForRefresh(token)
            ?: return fail(CODE_REFRESH_EXPIRED, "token已过期，请重新登录")
        store.rotate(session)
        return ok(loginData(session))
    }

    private fun recommendBooks(p: Params, user: StubUser): Any {
        val page = p.page()
        val size = p.size()
        return ok(slice(catalog.dramas, page, size).map { bookJson(it, user, withEpisodes = true) })
    }

    /** By tag when a tag is sent, otherwise by keyword (title, author, description or tag). */
    private fun searchBooks(p: Params, user: StubUser): Any {
        val tag = p.str("tag")?.trim()
        val found = if (!tag.isNullOrEmpty()) {
            catalog.dramas.filter { tag in it.tags }
        } else {
            val keyword = p.str("keyword")?.trim().orEmpty()
            if (keyword.isEmpty()) {
                emptyList()
            } else {
                catalog.dramas.filter { d ->
                    listOf(d.title, d.authorName, d.descInfo).any { it.contains(keyword, ignoreCase = true) } ||
                        d.tags.any { it.equals(keyword, ignoreCase = true) }
                }
            }
        }
        return ok(pageOf(found.map { bookJson(it, user, withEpisodes = true) }, p.page(), p.size()))
    }

    /** The whole book with every episode; video_index is accepted and not needed (books are short). */
    private fun bookInfo(p: Params, user: StubUser): Any {
        val drama = p.str("book_id")?.let { catalog.drama(it.trim()) }
            ?: return fail(CODE_BOOK_NOT_FOUND, "剧集不存在或已下架")
        return ok(bookJson(drama, user, withEpisodes = true))
    }

    /**
     * First episodes of the dramas, each with its book_info. Each call returns the next page_size
     * of them (wrapping round); the page number is not needed.
     */
    private fun recommendVideos(p: Params, user: StubUser): Any {
        val feed = catalog.dramas.map { it to it.episodes.first() }
        if (feed.isEmpty()) return ok(emptyList<Any>())
        val size = p.int(10, "page_size").coerceIn(1, 50)
        val start = user.feedCursor
        user.feedCursor = (start + size) % feed.size
        val batch = (0 until size).map { feed[(start + it) % feed.size] }
        return ok(batch.map { (drama, episode) -> videoJson(drama, episode, user, withBook = true) })
    }

    /** Favourites are per book; a video_id alone names its book. Guests must log in first. */
    private fun favorite(p: Params, user: StubUser): Any {
        if (user.isGuest) return fail(CODE_LOGIN_REQUIRED, "请先登录")
        val drama = p.str("book_id")?.takeIf { it.isNotBlank() }?.let { catalog.drama(it.trim()) }
            ?: p.long("video_id")?.let { catalog.episode(it)?.first }
            ?: return fail(CODE_NOT_FOUND, "剧集不存在")
        val wanted = p.bool("is_favorite") ?: (drama.bookId !in user.favoriteBookIds)
        user.favoriteBookIds.remove(drama.bookId)
        if (wanted) user.favoriteBookIds.add(drama.bookId)
        val count = store.favoriteCount(drama)
        return ok(mapOf("is_favorite" to wanted, "favorite_count" to count))
    }

    private fun like(p: Params, user: StubUser): Any {
        if (user.isGuest) return fail(CODE_LOGIN_REQUIRED, "请先登录")
        val (_, episode) = p.long("video_id")?.let { catalog.episode(it) }
            ?: return fail(CODE_NOT_FOUND, "视频不存在")
        val wanted = p.bool("is_like") ?: (episode.videoId !in user.likedVideoIds)
        user.likedVideoIds.remove(episode.videoId)
        if (wanted) user.likedVideoIds.add(episode.videoId)
        return ok(null)
    }

    private fun likeList(p: Params, user: StubUser): Any {
        val videos = user.likedVideoIds.reversed().mapNotNull { catalog.episode(it) }
            .map { (drama, episode) -> videoJson(drama, episode, user, withBook = true) }
        return ok(pageOf(videos, p.page(), p.size()))
    }

    private fun favoriteList(p: Params, user: StubUser): Any {
        val books = user.favoriteBookIds.reversed().mapNotNull { catalog.drama(it) }
            .map { bookJson(it, user, withEpisodes = true) }
        return ok(pageOf(books, p.page(), p.size()))
    }

    private fun watched(p: Params, user: StubUser): Any {
        val videoId = p.long("video_id")
        val eventType = p.str("event_type")?.trim()
        if (videoId == null || eventType.isNullOrEmpty()) return fail(CODE_BAD_PARAMS, "缺少 video_id 或 event_type")
        store.watchEvents.add(
            WatchEvent(
                userId = user.id,
                videoId = videoId,
                bookId = p.str("book_id"),
                eventType = eventType,
                duration = p.long("duration")?.toInt(),
                currentPos = p.long("current_pos")?.toInt(),
                totalPos = p.long("total_pos")?.toInt()
            )
        )
        return ok(null)
    }

    private fun share(user: StubUser): Any = ok(
        mapOf(
            "share_code" to user.shareCode,
            "bind_status" to if (user.boundShareCode != null) 1 else 0,
            "invite_count" to store.inviteCount(user)
        )
    )

    private fun bindCode(p: Params, user: StubUser): Any {
        val code = p.str("share_code")?.trim()?.uppercase().orEmpty()
        if (code.isEmpty()) return fail(CODE_BAD_PARAMS, "邀请码不能为空")
        val owner = store.findUserByShareCode(code) ?: return fail(CODE_BAD_SHARE_CODE, "邀请码无效")
        if (owner === user) return fail(CODE_BAD_SHARE_CODE, "不能绑定自己的邀请码")
        if (user.boundShareCode != null) return fail(CODE_BAD_SHARE_CODE, "已绑定过邀请码")
        user.boundShareCode = code
        return ok(mapOf("share_code" to code))
    }

    // ---- JSON shapes -----------------------------------------------------------------------

    /** LoginResponse: the access token goes under both "token" and "access_token". */
    private fun loginData(session: StubSession): Map<String, Any?> = mapOf(
        "token" to session.accessToken,
        "access_token" to session.accessToken,
        "refresh_token" to session.refreshToken,
        "user" to mapOf(
            "id" to session.user.id,
            "username" to session.user.username,
            "avatar" to "${baseUrl}cover/avatar_${session.user.id}.png"
        )
    )

    /** BookInfo. Episodes listed under video_list carry no book_info of their own. */
    private fun bookJson(drama: StubDrama, user: StubUser, withEpisodes: Boolean): Map<String, Any?> = mapOf(
        "book_id" to drama.bookId,
        "title" to drama.title,
        "cover_url" to drama.coverUrl,
        "book_tags" to drama.tags,
        "favorite_count" to store.favoriteCount(drama),
        "author_name" to drama.authorName,
        "desc_info" to drama.descInfo,
        "video_total" to drama.episodes.size,
        "show_num" to drama.showNum,
        "is_favorite" to (drama.bookId in user.favoriteBookIds),
        "video_list" to if (withEpisodes) drama.episodes.map { videoJson(drama, it, user, withBook = false) } else emptyList()
    )

    /** Video, with the optional display fields the app reads (title, subTitle, bookTag, ...). */
    private fun videoJson(drama: StubDrama, episode: StubEpisode, user: StubUser, withBook: Boolean): Map<String, Any?> {
        val json = linkedMapOf<String, Any?>(
            "video_id" to episode.videoId,
            "play_url" to episode.playUrl,
            "cover_url" to episode.coverUrl,
            "like_count" to store.likeCount(episode),
            "book_id" to drama.bookId,
            "video_tags" to drama.tags,
            "video_index" to episode.videoIndex,
            "is_like" to (episode.videoId in user.likedVideoIds),
            "is_favorite" to (drama.bookId in user.favoriteBookIds),
            "favorite_count" to store.favoriteCount(drama),
            "title" to drama.title,
            "subTitle" to drama.title,
            "bookTag" to drama.tags.joinToString(" #"),
            "authorName" to drama.authorName,
            "totalNumber" to drama.episodes.size
        )
        if (withBook) json["book_info"] = bookJson(drama, user, withEpisodes = false)
        return json
    }

    /** PageData / SearchResponse / SearchTagResponse: total, page, size, data. */
    private fun pageOf(items: List<Any>, page: Int, size: Int): Map<String, Any?> {
        val data = slice(items, page, size)
        return mapOf(
            "total" to items.size,
            "page" to page,
            "size" to size,
            "data" to data
        )
    }

    /** Items of a 1-based page; empty past the end. */
    private fun <T> slice(items: List<T>, page: Int, size: Int): List<T> {
        val from = ((page - 1).toLong() * size).coerceAtMost(items.size.toLong()).toInt()
        return items.subList(from, (from + size).coerceAtMost(items.size))
    }

    private fun ok(data: Any?): Map<String, Any?> = envelope(0, "ok", data)

    private fun fail(code: Int, msg: String): Map<String, Any?> = envelope(code, msg, null)

    private fun envelope(code: Int, msg: String, data: Any?): Map<String, Any?> =
        mapOf("code" to code, "msg" to msg, "data" to data)

    companion object {
        const val HOST = "127.0.0.1"

        /** Envelope codes other than 0 (success). 1005 and 4001 are the ones the app acts on. */
        const val CODE_BAD_PARAMS = 1001
        const val CODE_LOGIN_REQUIRED = 1002
        const val CODE_NOT_FOUND = 1003
        const val CODE_BAD_SMS_CODE = 1004
        const val CODE_REFRESH_EXPIRED = 1005
        const val CODE_BAD_SHARE_CODE = 1006
        const val CODE_BOOK_NOT_FOUND = 4001

        private val PHONE_PATTERN = Regex("1\\d{10}")
    }
}
