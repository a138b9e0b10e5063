/*
 * Builds one shared OkHttpClient and Retrofit instance and exposes the ApiService that Retrofit
 * generates from them. Each request passes through the interceptors in the order they are added,
 * and Gson converts bodies to and from JSON. Setup runs on first access and reads the debuggable
 * flag through ApplicationContextProvider.
 */
package com.selrivan.cyber_video_player.network

import android.content.pm.ApplicationInfo
import com.selrivan.cyber_video_player.utils.ApplicationContextProvider
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /** Only a debuggable build logs its requests. */
    private val IS_DEBUG = ApplicationContextProvider.getContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    /** The system property cyber.api.base_url points the app at another server (tests, the start command). */
    private val BASE_URL = System.getProperty("cyber.api.base_url") ?: "https://api.videoservice.example"

    private val okHttpClient: OkHttpClient

    init {
        val builder = OkHttpClient.Builder()
            .addInterceptor(DynamicTokenInterceptor())
            .addInterceptor(ApiSignatureInterceptor())
            .addInterceptor(ErrorHandlerInterceptor())

        // Logging is added after the first three interceptors, so the log shows their changes but
        // not the Content-Type and Accept headers added below.
        val logging = HttpLoggingInterceptor()
        logging.level = if (IS_DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        // Masks the value of the x-token header in logged output.
        logging.redactHeader("x-token")
        builder.addInterceptor(logging)

        builder.addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request().newBuilder()
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "application/json")
                    .build()
                return chain.proceed(request)
            }
        })

        okHttpClient = builder.build()
    }

    /**
     * This must stay below the init block, because property initializers run in declaration order
     * and this one reads okHttpClient.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    val apiService: ApiService = retrofit.create(ApiService::class.java)
}
