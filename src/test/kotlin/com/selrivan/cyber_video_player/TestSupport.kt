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

/** The texts the screen shows: TextViews, then each Compose root's text nodes, in tree order. */
fun screenTexts(root: View): List<String> = allViews(root).flatMap { v ->
    when (v) {
        is android.widget.TextView -> listOf(v.text.toString())
        is androidx.compose.ui.platform.ViewRootForTest -> nodeTexts(v.semanticsOwner.unmergedRootSemanticsNode)
        else -> emptyList()
    }
}.filter { it.isNotBlank() }

private fun nodeTexts(node: androidx.compose.ui.semantics.SemanticsNode): List<String> =
    node.config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.Text) { emptyList() }
        .map { it.text } + node.children.flatMap { nodeTexts(it) }

/** The API server stand-in, started once per test JVM; the app is pointed at it. */
object TestServer {
    val server: com.selrivan.stub.server.StubApiServer by lazy {
        com.selrivan.stub.server.StubApiServer().start().also {
            System.setProperty("cyber.api.base_url", it.baseUrl)
        }
    }
}
