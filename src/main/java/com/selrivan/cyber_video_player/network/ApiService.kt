/*
 * Declares the Retrofit endpoints for categories, videos, books, short dramas, accounts and user
 * actions. All are suspend calls except getVideoList. Most results come wrapped in ApiResponse, so
 * callers check code and msg and handle a null data. getVideoList and toggleFavorite are the two
 * exceptions. GET calls send their data as query parameters, and getRecommendBooks sends form
 * fields. The other POST calls that take a body have it serialized by the Retrofit converter.
 * searchBooks and searchBooksByTag post to the same path with different request and response
 * types. Paths that start with a slash resolve from the host root, while the three without one
 * resolve against the base URL's path.
 */
package com.selrivan.cyber_video_player.network

import com.selrivan.cyber_video_player.viewmodel.FavoriteResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The size defaults of 10 apply only when a Kotlin caller leaves the argument out; otherwise the
 * server gets whatever value is passed.
 */
interface ApiService {

    // 获取视频分类接口
    @GET("category/list")
    suspend fun getCategories(): ApiResponse<List<Category>>

    /**
     * categoryId is percent-encoded into the path, so a value containing a slash stays one path
     * segment instead of adding a level.
     */
    @GET("video/category/{categoryId}")
    suspend fun getVideosByCategory(
        @Path("categoryId") categoryId: String,
        @Query("page") page: Int,
        @Query("size") size: Int = 10
    ): ApiResponse<List<Video>>

    // 获取书籍推荐列表
    @GET("/api/recommend/books/list")
    suspend fun getRecommendBooksList(
        @Query("page") page: Int,
        @Query("size") size: Int = 10
    ): ApiResponse<List<Book>>

    //获取视频推荐列表
    @POST("/api/recommend/videos")
    suspend fun getRecommendVideosList(@Body request: RecommendVideoRequest): ApiResponse<List<Video>>

    //获取热第推荐列表
    @GET("/api/recommend/videos")
    suspend fun getRecommendVideosV2(
        @Query("page") page: Int,
        @Query("size") size: Int = 10
    ): ApiResponse<List<Video>>

    // 获取推荐视频分页
    @GET("video/recommend")
    suspend fun getRecommendVideos(
        @Query("page") page: Int,
        @Query("size") size: Int = 10
    ): ApiResponse<List<Video>>
    
    // 获取影视推荐分页
    @FormUrlEncoded
    @POST("/api/recommend/books")
    suspend fun getRecommendBooks(
        @Field("page") page: Int,
        @Field("size") size: Int = 10
    ): ApiResponse<List<BookInfo>>
    
    
    // 获取影视搜索分页
    @POST("/api/book/search")
    suspend fun searchBooks(
        @Body params: RequestSearchBookInfo
    ): ApiResponse<SearchResponse>
    // 获取标签影视
    @POST("/api/book/search")
    suspend fun searchBooksByTag(
        @Body request: RequestSearchTag
    ): ApiResponse<SearchTagResponse>
    // 影视详情
    @POST("/api/book/info")
    suspend fun getBookInfo(
        @Body params: RequestBookInfo
    ): ApiResponse<BookInfo>
    
    // 影视收藏
    @POST("/api/book/favorite")
    suspend fun favoriteBook(@Body params: Map<String, String>): ApiResponse<Unit>
    
    // 获取影视视频列表
    @GET("/api/book/videos")
    suspend fun getBookVideos(@Query("bookId") bookId: String): ApiResponse<List<Video>>
    // 获取短剧分页
    @GET("/api/drama/videos")
    suspend fun getDramaVideos(
        @Query("page") page: Int,
        @Query("size") size: Int = 10
    ): ApiResponse<List<Video>>
    
    // 获取所有视频分页
    @GET("/api/videos")
    suspend fun getVideos(
        @Query("page") page: Int,
        @Query("size") size: Int = 10
    ): ApiResponse<List<Video>>

    /**
     * Uses the same path as getVideos, but is neither suspend nor wrapped. The caller must execute
     * or enqueue the Call, and the body must decode as a bare list of VideoItem rather than an
     * ApiResponse.
     */
    @GET("/api/videos")
    fun getVideoList(): Call<List<VideoItem>>

    /**
     * Returns a single Video in data, unlike the paged list endpoints; videoId goes in the query
     * string.
     */
    @GET("/api/video/info")
    suspend fun getVideoInfo(@Query("videoId") videoId: String): ApiResponse<Video>

    // Token 相关接口
    @POST("/api/account/device_login")
    suspend fun deviceLogin(@Body params: Map<String, String>): ApiResponse<LoginResponse>
    
    /**
     * Takes no parameters and sends no body, so under ApiSignatureInterceptor only timestamp and
     * nonce are signed. The same holds for logout and getShareInfo.
     */
    @POST("/api/account/refresh_token")
    suspend fun refreshToken(): ApiResponse<LoginResponse>


    // 短信验证码登录
    @POST("/api/account/sms_login")
    suspend fun smsLogin(@Body params: Map<String, String>): ApiResponse<LoginResponse>

    // 获取短信验证码
    @POST("/api/account/get_sms_code")
    suspend fun getVerificationCode(@Body params: Map<String, String>): ApiResponse<Unit>

    /**
     * data is Unit here, so only code and msg carry the outcome.
     */
    @POST("/api/user/logout")
    suspend fun logout(): ApiResponse<Unit>

    /**
     * Takes a typed WatchEventRequest, while addWatchRecord posts a plain string map to a
     * different path.
     */
    @POST("/api/user/watched")
    suspend fun reportWatchEvent(
        @Body params: WatchEventRequest
    ): ApiResponse<Unit>

    /**
     * Unpaged; getFavoriteList instead takes a RequestFavorite body and returns PageData.
     */
    @GET("/api/book/favorite/list")
    suspend fun getFavoriteBookList(): ApiResponse<List<Book>>

    // 绑定邀请码接口
    @POST("/api/user/bind_code")
    suspend fun bindInviteCode(
        @Body params: BindCodeRequest
    ): ApiResponse<BindCodeResponse>

    // 获取分享信息接口
    @POST("/api/user/share")
    suspend fun getShareInfo(): ApiResponse<ShareInfoResponse>

    // 短剧推荐接口
    @GET("/api/drama/new")
    suspend fun getDramaNew(): ApiResponse<List<Video>>

    // 短剧排行榜接口
    @GET("/api/drama/ranking")
    suspend fun getDramaRanking(): ApiResponse<List<Video>>

    // 短剧预约接口
    @GET("/api/drama/reserve")
    suspend fun getDramaReserve(): ApiResponse<List<Video>>

    // 获取用户信息
    @GET("/api/user/info")
    suspend fun getUserInfo(): ApiResponse<UserProfile>

    // 更新用户信息
    @POST("/api/user/update")
    suspend fun updateUser(@Body profile: UserProfile): ApiResponse<UserProfile>

    // 点赞分页
    @POST("/api/user/like_list")
    suspend fun getLikeList(@Body request: RequestFavorite): ApiResponse<PageData<Video>>

    // 收藏分页
    @POST("/api/user/favorite_list")
    suspend fun getFavoriteList(@Body request: RequestFavorite): ApiResponse<PageData<BookInfo>>

    // 添加观看记录
    @POST("/api/user/watch/record")
    suspend fun addWatchRecord(@Body params: Map<String, String>): ApiResponse<Unit>

    // 点赞视频
    @POST("/api/user/like")
    suspend fun likeVideo(@Body params: Map<String, String>): ApiResponse<Unit>

    // 收藏/取消收藏视频
    @POST("/api/user/favorite")
    suspend fun toggleFavorite(@Body params: Map<String, String>): FavoriteResponse
}
