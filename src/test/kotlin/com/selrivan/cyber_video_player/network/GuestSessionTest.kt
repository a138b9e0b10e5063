/*
 * Checks that a call made with no stored token still returns its books, and that afterwards the
 * shared session holds a guest token that TestServer maps to a user. The @After logout clears
 * those singletons, so the next test again starts with no token.
 */
package com.selrivan.cyber_video_player.network

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selrivan.cyber_video_player.TestServer
import com.selrivan.cyber_video_player.utils.SharedPreferencesHelper
import com.selrivan.cyber_video_player.utils.UserSessionManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class GuestSessionTest {
    /** The session lives in singletons that outlast a test: leave none behind. */
    @After
    fun endSession() = UserSessionManager.logout()

    @Test
    fun aCallWithNoTokenLogsInAsGuestAndIsRetried() {
        val server = TestServer.server
        // The test depends on starting with no token, since only then does the guest login happen.
        assertNull(SharedPreferencesHelper.getToken())

        // The 故事 tab's first load, as its view model makes it.
        val books = runBlocking { DramaRepository().getRecommendBooks() }.getOrThrow()

        assertEquals(10, books.size)
        val token = SharedPreferencesHelper.getToken()
        assertNotNull(token)
        assertNotNull(server.userIdForToken(token!!))
        assertEquals("GUEST", SharedPreferencesHelper.getLoginType())
        // Every book must carry a non-empty id.
        assertTrue(books.all { it.book_id.isNotEmpty() })
    }
}
