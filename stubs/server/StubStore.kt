// Stand-in for the app's backend API server, used by tests and by the README's start command.
// This file holds the stand-in's in-memory state: users, tokens, SMS codes, favourites, likes,
// share codes and watch events. It is not thread-safe by itself; StubApiServer guards it with a lock.
package com.selrivan.stub.server

import java.security.SecureRandom

/** A user: a guest made by device_login, or a phone user made by sms_login. */
class StubUser(
    val id: String,
    val isGuest: Boolean,
    val phone: String?,
    val shareCode: String
) {
    /** Favourite book ids and liked video ids, oldest first (lists show newest first). */
    val favoriteBookIds = LinkedHashSet<String>()
    val likedVideoIds = LinkedHashSet<Long>()

    /** The share code of the user this one has bound, or null. */
    var boundShareCode: String? = null

    /** Where the next recommend/videos batch starts. */
    var feedCursor = 0

    val username: String
        get() = if (isGuest) "游客${id.removePrefix("u")}" else "用户${phone.orEmpty().takeLast(4)}"
}

/** One login: its current access token and refresh token. */
class StubSession(val user: StubUser, var accessToken: String, var refreshToken: String)

/** One POST /api/user/watched, as received. */
data class WatchEvent(
    val userId: String,
    val videoId: Long,
    val bookId: String?,
    val eventType: String,
    val duration: Int?,
    val currentPos: Int?,
    val totalPos: Int?
)

class StubStore {
    private val random = SecureRandom()
    private var nextUserNumber = 1

    val users = LinkedHashMap<String, StubUser>()
    private val guestsByDevice = HashMap<String, StubUser>()
    private val usersByPhone = HashMap<String, StubUser>()
    private val usersByShareCode = HashMap<String, StubUser>()

    private val sessionsByAccess = HashMap<String, StubSession>()

    /** The last SMS code issued per phone number, until sms_login uses it. */
    val smsCodes = HashMap<String, String>()

    val watchEvents = mutableListOf<WatchEvent>()

    fun guestForDevice(deviceId: String?): StubUser {
        if (deviceId.isNullOrBlank()) return newUser(isGuest = true, phone = null)
        return guestsByDevice.getOrPut(deviceId) { newUser(isGuest = true, phone = null) }
    }

    fun userForPhone(phone: String): StubUser =
        usersByPhone.getOrPut(phone) { newUser(isGuest = false, phone = phone) }

    fun findUserByPhone(phone: String): StubUser? = usersByPhone[phone]

    fun findUserByShareCode(code: String): StubUser? = usersByShareCode[code]

    fun newSmsCode(phone: String): String {
        val code = (100000 + random.nextInt(900000)).toString()
        smsCodes[phone] = code
        return code
    }

    fun newSession(user: StubUser): StubSession {
        val session = StubSession(user, newToken("tk_"), newToken("rt_"))
        sessionsByAccess[session.accessToken] = session
        return session
    }

    /** The user of a live access token, or null for a missing or unknown one. */
    fun userForAccessToken(token: String?): StubUser? =
        token?.takeIf { it.isNotBlank() }?.let { sessionsByAccess[it]?.user }

    /** Finds the session to refresh by the live access token in x-token; null when it is unknown. */
    fun findSessionForRefresh(accessToken: String?): StubSession? =
        accessToken?.takeIf { it.isNotBlank() }?.let { sessionsByAccess[it] }

    /** Gives the session a new access token and refresh token; the old ones stop working. */
    fun rotate(session: StubSession) {
        sessionsByAccess.remove(session.accessToken)
        session.accessToken = newToken("tk_")
        session.refreshToken = newToken("rt_")
        sessionsByAccess[session.accessToken] = session
    }

    fun inviteCount(user: StubUser): Int = users.values.count { it.boundShareCode == user.shareCode }

    fun favoriteCount(drama: StubDrama): Int =
        drama.favoriteCount + users.values.count { drama.bookId in it.favoriteBookIds }

    fun likeCount(episode: StubEpisode): Int =
        episode.likeCount + users.values.count { episode.videoId in it.likedVideoIds }

    private fun newUser(isGuest: Boolean, phone: String?): StubUser {
        var code: String
        do {
            code = (1..6).map { SHARE_CODE_CHARS[random.nextInt(SHARE_CODE_CHARS.length)] }.joinToString("")
        } while (code in usersByShareCode)
        val user = StubUser("u${nextUserNumber++}", isGuest, phone, code)
        users[user.id] = user
        usersByShareCode[code] = user
        return user
    }

    private fun newToken(prefix: String): String {
        val bytes = ByteArray(16)
        random.nextBytes(bytes)
        return prefix + bytes.joinToString("") { "%02x".format(it) }
    }

    private companion object {
        const val SHARE_CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    }
}
