/*
 * Three Compose image composables: one hands its model straight to Coil's AsyncImage, and two load
 * through Glide's GlideImage with a caller-supplied request transform. The video variant first
 * reduces a Video or String to a URL. When ImageURLProcessor yields load options, it wraps the URL
 * in a GlideUrl that adds a User-Agent header. No state is shared between the composables.
 */
package com.selrivan.cyber_video_player.ui.widget

import android.graphics.drawable.Drawable
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.Headers
import com.selrivan.cyber_video_player.network.Video
import com.selrivan.cyber_video_player.utils.ImageURLProcessor

/**
 * Thin wrapper over Coil whose only addition is defaulting the content scale to Crop.
 */
@Composable
fun AsyncImageView(
    model: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Crop
) {
    AsyncImage(
        model = model,
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = scale
    )
}

/**
 * The default transform reads the earlier strategy parameter, so passing a custom transform
 * replaces it and strategy then has no effect unless the caller applies it.
 */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
fun EnhancedGlideImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.Center,
    scale: ContentScale = ContentScale.Crop,
    alpha: Float = 1f,
    filter: ColorFilter? = null,
    strategy: DiskCacheStrategy = DiskCacheStrategy.AUTOMATIC,
    transform: (RequestBuilder<Drawable>) -> RequestBuilder<Drawable> = { requestBuilder ->
        requestBuilder
            .skipMemoryCache(false)  // 保留内存缓存
            .diskCacheStrategy(strategy)  // 按指定策略缓存到磁盘
    }
) {
    val context = LocalContext.current
    val requestManager = remember {
        Glide.with(context)
    }
Log.i("Image","-================="+model)

    // The model reaches Glide unchanged, so any model type Glide accepts works here.
    GlideImage(
        model = model,
        contentDescription = contentDescription,
        modifier = modifier,
        alignment = alignment,
        contentScale = scale,
        alpha = alpha,
        colorFilter = filter,
        requestBuilderTransform = transform
    )
}

@OptIn(ExperimentalGlideComposeApi::class)
@Composable
fun EnhancedVideoGlideImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.Center,
    scale: ContentScale = ContentScale.Crop,
    alpha: Float = 1f,
    filter: ColorFilter? = null,
    transform: (RequestBuilder<Drawable>) -> RequestBuilder<Drawable> = { requestBuilder ->
        requestBuilder
            .skipMemoryCache(false)  // 保留内存缓存
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)  // 自动选择磁盘缓存策略
    },
) {
    // Any type other than Video or String yields null, which sends control to the else branch and
    // passes the original model to Glide as is.
    val url = when (model) {
        is Video -> model.cover_url
        is String -> model
        else -> null
    }

    // 能解析出加载参数的地址带上 User-Agent 请求头加载，否则直接加载原地址
    val imageModel: Any? = if (url != null) {
        // The first element of the returned options is used as the request URL. A null result
        // falls back to loading the plain url string without headers.
        ImageURLProcessor.createImageLoadOptions(url)?.let {
            GlideUrl(it.first, object : Headers {
                // A new map holding only User-Agent is built on each call.
                override fun getHeaders(): Map<String?, String?> {
                    val out: MutableMap<String?, String?> =
                        HashMap<String?, String?>()
                    out["User-Agent"] = "App/1.0"
                    return out
                }
            })
        } ?: url
    } else {
        model
    }

    // The default transform keeps the memory cache and fixes disk caching to AUTOMATIC.
    GlideImage(
        model = imageModel,
        contentDescription = contentDescription,
        modifier = modifier,
        alignment = alignment,
        contentScale = scale,
        alpha = alpha,
        colorFilter = filter,
        requestBuilderTransform = transform,
    )
}
