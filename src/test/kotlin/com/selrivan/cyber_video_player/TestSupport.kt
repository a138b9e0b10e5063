package com.selrivan.cyber_video_player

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
