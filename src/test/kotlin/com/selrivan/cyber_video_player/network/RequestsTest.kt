/*
 * Exercises the app's Retrofit client against TestServer. It checks that a feed's page size
 * reaches the server and that an HTTP error reaches the caller as an HttpException with its
 * status. It also checks that OkHttp's log never holds the session token, and that a JSON value
 * containing a colon and a comma appears whole in the string the signing interceptor logs. Each
 * test ends with a logout, so the session singletons do not carry over.
 */
package com.selrivan.cyber_video_player.network

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selrivan.cyber_video_player.TestServer
import com.selrivan.cyber_video_player.utils.SharedPreferencesHelper
import com.selrivan.cyber_video_player.utils.UserSessionManager
import java.net.URLEncoder
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLog
import retrofit2.HttpException

/** What the app's client sends and gets back, against the server stand-in. */
@RunWith(AndroidJUnit4::class)
class RequestsTest {
    private val server = TestServer.server

    @After
    fun endSession() = UserSessionManager.logout()

    @Test
    fun theFeedsPageSizeIsSent() {
        // Three videos coming back for size = 3 shows the size parameter reached the server.
        val videos = runBlocking { RecommendBookService().fetchRecommendVideosListFlow(page = 2, size = 3).first() }
        assertEquals(3, videos.size)
    }

    @Test
    fun aFailedWatchEventKeepsItsStatusAndTheTokenStaysOutOfTheLog() {
        val logged = mutableListOf<String>()
        // Every record written to the logger named okhttp3.OkHttpClient is captured; the finally
        // block removes the handler so it does not outlive this test.
        val okHttpLog = Logger.getLogger("okhttp3.OkHttpClient")
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { logged += record.message }
            override fun flush() = Unit
            override fun close() = Unit
        }
        okHttpLog.addHandler(handler)
        try {
            // No session: the watched endpoint answers 401, handed back as it came.
            val failure = runCatching {
                runBlocking { RetrofitClient.apiService.reportWatchEvent(WatchEventRequest(100101, "1001", "watch_10s")) }
            }.exceptionOrNull()
            // The cast also pins the exception type: anything but an HttpException fails the test
            // here.
            assertEquals(401, (failure as HttpException).code())

            runBlocking { DramaRepository().getRecommendBooks() }.getOrThrow() // logs in as a guest
            val token = SharedPreferencesHelper.getToken()!!
            // The token exists only after the guest login, so it is read now and searched for in
            // every message captured during both calls.
            assertTrue(logged.none { token in it })
        } finally {
            okHttpLog.removeHandler(handler)
        }
    }

    @Test
    fun aJsonValueWithAColonAndACommaIsSignedWhole() {
        val keyword = "第1集: 开端, 上"
        runBlocking { RetrofitClient.apiService.searchBooks(RequestSearchBookInfo(keyword, "drama", 1, 10)) }
        // Robolectric's captured log for the interceptor's tag, keeping only messages that begin
        // with 待签名字符串.
        val signed = ShadowLog.getLogsForTag("ApiSignatureInterceptor").map { it.msg }.filter { it.startsWith("待签名字符串") }
        // The keyword must appear URL-encoded in full and be followed directly by &nonce=, so
        // neither the colon nor the comma cut the value short.
        assertTrue(signed.any { "keyword=" + URLEncoder.encode(keyword, "UTF-8") + "&nonce=" in it })
    }
}
