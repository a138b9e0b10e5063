package com.selrivan.cyber_video_player.network

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selrivan.cyber_video_player.TestServer
import com.selrivan.cyber_video_player.utils.SharedPreferencesHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class GuestSessionTest {

    @Test
    fun aCallWithNoTokenLogsInAsGuestAndIsRetried() {
        val server = TestServer.server
        assertNull(SharedPreferencesHelper.getToken())

        val books = runBlocking { RecommendBookService().fetchRecommendBooks(1, 5) }

        assertEquals(5, books.size)
        val token = SharedPreferencesHelper.getToken()
        assertNotNull(token)
        assertNotNull(server.userIdForToken(token!!))
        assertEquals("GUEST", SharedPreferencesHelper.getLoginType())
        assertTrue(books.all { it.book_id.isNotEmpty() })
    }
}
