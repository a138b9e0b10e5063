package com.selrivan.cyber_video_player

import androidx.lifecycle.lifecycleScope
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import android.view.View
import android.view.ViewGroup

/** Every view under root, root first. */
fun allViews(root: View): List<View> {
    val found = mutableListOf<View>()
    fun walk(v: View) {
        found += v
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(root)
    return found
}

inline fun <reified T : View> views(root: View): List<T> = allViews(root).filterIsInstance<T>()

/**
 * The texts the screen shows: TextViews, then each Compose root's text nodes, in tree order. Nodes
 * beside the screen (the pages ViewPager2 keeps laid out) are left out.
 */
fun screenTexts(root: View): List<String> = allViews(root).flatMap { v ->
    when (v) {
        is android.widget.TextView -> listOf(v.text.toString())
        is androidx.compose.ui.platform.ViewRootForTest -> nodeTexts(v.semanticsOwner.unmergedRootSemanticsNode, root.width)
        else -> emptyList()
    }
}.filter { it.isNotBlank() }

private fun nodeTexts(node: androidx.compose.ui.semantics.SemanticsNode, width: Int): List<String> =
    (if (node.boundsInWindow.left in 0f..<width.toFloat())
        node.config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.Text) { emptyList() }.map { it.text }
    else emptyList()) + node.children.flatMap { nodeTexts(it, width) }

/** The API server stand-in, started once per test JVM; the app is pointed at it. */
object TestServer {
    val server: com.selrivan.stub.server.StubApiServer by lazy {
        com.selrivan.stub.server.StubApiServer().start().also {
            System.setProperty("cyber.api.base_url", it.baseUrl)
        }
    }
}

/** The 首页 feed has its first videos: its load is done, and no later call is its own. */
fun feedLoaded(activity: androidx.fragment.app.FragmentActivity): Boolean =
    androidx.lifecycle.ViewModelProvider(activity)[com.selrivan.cyber_video_player.viewmodel.RecommendBookViewModel::class.java]
        .recommendVideos.value.isNotEmpty()

/**
 * Lets [seconds] of playback pass: the compose clock (the screens' effects; autoAdvance off) and
 * the main looper's clock (the player stand-in, the view models) move on together, 50 ms at a time.
 */
fun androidx.compose.ui.test.junit4.ComposeTestRule.playFor(seconds: Int) = repeat(seconds * 20) {
    mainClock.advanceTimeBy(50)
    org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS)
}

/** Plays on until the condition holds (up to 20 s of wall time, for the stand-in server's answers). */
fun androidx.compose.ui.test.junit4.ComposeTestRule.playUntil(condition: () -> Boolean) =
    waitFor({ playFor(1); Thread.sleep(20) }, condition)

fun androidx.compose.ui.test.junit4.ComposeTestRule.playUntilShown(text: String) =
    playUntilShown(androidx.compose.ui.test.hasText(text))

/** Plays on until a node that [matcher] finds shows. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.playUntilShown(matcher: androidx.compose.ui.test.SemanticsMatcher) =
    playUntil { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

/** The bottom bar's tab item with this title: the click listener sits on it. */
fun bottomBarTitle(activity: android.app.Activity, title: String): View =
    views<android.widget.TextView>(activity.window.decorView).first { it.text == title }.parent as View

/** A call to the stand-in made directly, as another user's app would make it; its JSON reply. */
fun postToServer(path: String, json: String, token: String? = null): com.google.gson.JsonObject =
    okhttp3.OkHttpClient().newCall(
        okhttp3.Request.Builder().url(TestServer.server.baseUrl + path).apply { token?.let { header("x-token", it) } }
            .post(json.toRequestBody("application/json".toMediaType())).build()
    ).execute().use { com.google.gson.JsonParser.parseString(it.body!!.string()).asJsonObject }

/**
 * Takes [step] until the condition holds (up to 20 s); by default runs the main looper, where the
 * stand-in's answers come back.
 */
fun waitFor(
    step: () -> Unit = { org.robolectric.shadows.ShadowLooper.idleMainLooper(); Thread.sleep(10) },
    condition: () -> Boolean
) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
        if (System.currentTimeMillis() > deadline) throw AssertionError("never came")
        step()
    }
}

/** An SMS login with the code the stand-in sent, in the activity's scope; the stand-in's user id. */
fun <A : androidx.activity.ComponentActivity> loginBySms(
    scenario: androidx.test.core.app.ActivityScenario<A>,
    phone: String
): String {
    val server = TestServer.server
    val session = com.selrivan.cyber_video_player.utils.UserSessionManager
    // A guest token refresh still running (for the screens' first calls) would overwrite the login.
    waitFor { apiIdle() }
    scenario.onActivity { session.getVerificationCode(phone, it.lifecycleScope) }
    waitFor { server.smsCodeFor(phone) != null }
    scenario.onActivity { session.performSmsLogin(phone, server.smsCodeFor(phone)!!, it.lifecycleScope) }
    // The stored token is this phone user's (an earlier test's login can still be in the session).
    val token = { com.selrivan.cyber_video_player.utils.SharedPreferencesHelper.getToken() }
    waitFor { server.userIdForPhone(phone)?.let { it == token()?.let(server::userIdForToken) } == true }
    return server.userIdForPhone(phone)!!
}

/** No call of the app's API client is running or waiting, and the main looper has taken the answers. */
fun apiIdle(): Boolean {
    org.robolectric.shadows.ShadowLooper.idleMainLooper()
    val client = com.selrivan.cyber_video_player.network.RetrofitClient::class.java.getDeclaredField("okHttpClient")
        .apply { isAccessible = true }.get(com.selrivan.cyber_video_player.network.RetrofitClient) as okhttp3.OkHttpClient
    return client.dispatcher.runningCallsCount() == 0 && client.dispatcher.queuedCallsCount() == 0
}

/** A preload manager's players by video id, read without the hand-over pause of getPreloadedPlayer. */
@Suppress("UNCHECKED_CAST")
fun preloadedPlayers(manager: Any): Map<Long, com.selrivan.cyber_video_player.manager.AliPlayerManager> =
    manager.javaClass.getDeclaredField("preloadPlayers").apply { isAccessible = true }.get(manager)
        as Map<Long, com.selrivan.cyber_video_player.manager.AliPlayerManager>
