/*
 * Keeps a newest-first list of Video playback records, persisted as one JSON string in
 * SharedPreferences, and caches each record's cover image as a local JPEG. The singleton loads the
 * list once in its constructor, and recordPause, remove, clearAll and cover updates each rewrite
 * the whole JSON. recordPause keeps one entry per book by dropping the first older record with the
 * same book_id, inserting the new record at index 0 and trimming to maxCapacity. Cover downloads
 * run on the IO dispatcher through Glide. The saved file path is then written back into matching
 * records on the main dispatcher, which moves those records to the front.
 */
package com.selrivan.cyber_video_player.manager

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Environment
import android.util.Log
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.selrivan.cyber_video_player.network.BookInfo
import com.selrivan.cyber_video_player.network.Video
import com.selrivan.cyber_video_player.utils.Logger
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The constructor is private, so instances come only from getInstance.
 */
class PlaybackPauseHistoryManager private constructor(context: Context) {

    private val appContext: Context = context.applicationContext
    /**
     * Serves as both the SharedPreferences file name and the key of the single JSON entry in it.
     */
    private val storageKey = "PlaybackPauseHistory" // 存储键
    private val preferences: SharedPreferences = context.getSharedPreferences(storageKey, Context.MODE_PRIVATE)

    /**
     * Ordered newest first: every insert goes to index 0, so trimming from the tail drops the
     * oldest entries. It is read and changed without locking, including from the main-dispatcher
     * coroutine in updateVideoCoverUrl.
     */
    private val records = ArrayList<Video>()
    private val gson = Gson()

    var maxCapacity: Int = 300
        set(value) {
            // Values below 1 become 1, so 0 or -5 both give capacity 1. The trim that follows is
            // not saved until the next saveToStorage call.
            field = if (value < 1) 1 else value
            trimToCapacityIfNeeded()
        }

    init {
        // Loading in init means the list is filled before getInstance hands the object to any
        // caller.
        loadFromStorage()
    }

    /** 最新一条记录 */
    fun latestRecord(videoId: Long): Video? {
        // find returns the first match, which is the most recently inserted one because records
        // are kept newest first.
        return records.find { it.video_id == videoId }
    }

    fun recordPause(
        videoId: Long,
        bookId: String,
        videoIndex: Int,
        position: Long,
        duration: Long,
        title: String?,
        coverUrl: String?,
        playUrl: String?,
        likeCount : Int,
        isLike : Boolean = false,
        isFavorite: Boolean = false ,
        bookInfo:BookInfo? = null,
        videoTag:List<String>?=null,
        total: Int=1
    ) {
        // Whether this video id is already present decides the early-return branch below.
        var video:Video ? = null
        for (item in records){
            if (item.video_id==videoId){
                video = item
                break
            }
        }
        // The copy gets an empty video_list, so the stored JSON omits the book's video list while
        // the caller's bookInfo keeps its own.
        var tmpBook:BookInfo?=null
        if (bookInfo!=null){
            tmpBook = bookInfo.copy()
            tmpBook.video_list = emptyList()
        }
        // When this video is already recorded, its position, duration and order stay as they were.
        // The only possible effect is a cover download when the same-book record's cover is not
        // yet a local path.
        if (video!=null){
            var imgUrl = ""
            val pos = records.indexOfFirst { it.book_id == bookId }
            if (pos != -1) {
                val video = records[pos]
                val url = video.cover_url?:""
                // A cover_url starting with "/" is treated as an absolute path written by
                // saveImageToLocal, so no download is needed.
                if (url.startsWith("/")){
                    imgUrl = url
                }else{
                    Log.i("PlaybackPauseHistoryManager","================"+(coverUrl?:""))
                // Prefers the caller's coverUrl and falls back to the book's cover. An empty
                // result makes downloadCoverImage return without downloading.
                val downloadCover:String = if (coverUrl!=null && coverUrl.isNotEmpty() ){
                        coverUrl
                    }else{
                        tmpBook?.cover_url?:""
                    }
                    // 下载并保存封面图片
                    downloadCoverImage(downloadCover, tmpBook)
                }
                Log.i("Image","------=================="+imgUrl)
            }
            Log.i("PlaybackPauseHistoryManager","-------------已经有数据了，不符合条件")
            return
        }
        // 检查视频播放时间是否不足预设值
        if (position < 10) {
            // Only position is compared here: a value of 9 is skipped and 10 is recorded.
            Log.i("PlaybackPauseHistoryManager","视频播放时间不足10秒且播放比例不足10%，不记录")
            return
        }
        Log.i("PlaybackPauseHistoryManager","-------------符合条件---------开始记录")
        // Looks up the first record of the same book, so a book keeps one entry: recording video 3
        // of book B replaces B's earlier record for video 2.
        val pos = records.indexOfFirst { it.book_id == bookId }
        var imgUrl = ""
        if (pos!=-1){
            val video = records[pos]
            val url = video.cover_url?:""
            if (url.startsWith("/")){
                imgUrl = url
            }else{
                Log.i("PlaybackPauseHistoryManager","================"+(coverUrl?:""))
            val downloadCover:String = if (coverUrl!=null && coverUrl.isNotEmpty() ){
                    coverUrl
                }else{
                    tmpBook?.cover_url?:""
                }
                // 下载并保存封面图片
                downloadCoverImage(downloadCover, tmpBook)
            }
            Log.i("Image","------=================="+imgUrl)
            // Removed only after the cover check because that check reads this record's cover_url.
            records.removeAt(pos)
        }
        // A local path found above wins. Otherwise the caller's coverUrl is stored, and it may be
        // swapped for a local path once the download finishes.
        var tmpUrl = imgUrl.ifEmpty {
            coverUrl
        }
        // Progress fields are set after construction because the constructor takes only these ten
        // values.
        val videoInfo = Video(videoId,playUrl,tmpUrl,likeCount,bookId, videoTag,videoIndex,tmpBook,isLike,isFavorite)
        videoInfo.posi=position
        videoInfo.dura=duration
        videoInfo.title = title
        videoInfo.totalNumber = total
        records.add(0,videoInfo)
        // Trimming before saving keeps the stored JSON within maxCapacity.
        trimToCapacityIfNeeded()
        saveToStorage()
    }

    fun getPage(page: Int, pageSize: Int): List<Video> {
        // Pages count from 1. The page is a copy, so later changes to the history leave it as it
        // was.
        val start = ((page - 1) * pageSize).coerceIn(0, records.size)
        // With 45 records and pageSize 20, page 3 gives start 40 and end 45, so five items. Page 0
        // or below starts at 0, and a page past the end gives an empty list.
        return records.subList(start, minOf(start + pageSize, records.size)).toList()
    }

    fun getTotalCount(): Int = records.size

    fun clearAll() {
        records.clear()
        // Writes an empty JSON array rather than removing the key, so the next load yields an
        // empty list.
        saveToStorage()
        // 同时删除本地保存的所有图片
        deleteAllDownloadedImages()
    }

    fun deleteAllDownloadedImages() {
        // Runs in a new IO scope not tied to any lifecycle, so this call returns before the files
        // are gone. Only plain files directly inside book_covers are deleted, and subdirectories
        // stay.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val externalDir = appContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                if (externalDir != null) {
                    val booksCoversDir = File(externalDir, "book_covers")
                    if (booksCoversDir.exists() && booksCoversDir.isDirectory) {
                        // 删除所有文件
                        booksCoversDir.listFiles()?.forEach { file ->
                            if (file.isFile) {
                                file.delete()
                                Log.i("PlaybackPauseHistoryManager", "删除图片：${file.absolutePath}")
                            }
                        }
                        Log.i("PlaybackPauseHistoryManager", "删除所有下载图片成功")
                    }
                }
            } catch (e: Exception) {
                Log.e("PlaybackPauseHistoryManager", "删除所有下载图片失败：${e.message}", e)
            }
        }
    }

    fun remove(videoId: Long) {
        // Only the first record with this id is removed, and storage is rewritten only when one
        // was found.
        val index = records.indexOfFirst { it.video_id == videoId }
        if (index != -1) {
            records.removeAt(index)
            saveToStorage()
        }
    }

    private fun trimToCapacityIfNeeded() {
        if (records.size > maxCapacity) {
            // Clearing the subList view removes those indices from records itself; for example,
            // 305 entries with capacity 300 lose the five oldest.
            records.subList(maxCapacity, records.size).clear()
        }
    }

    private fun saveToStorage() {
        try {
            val json = gson.toJson(records)
            Log.i("PlaybackPauseHistoryManager","content======"+json)
            val editor = preferences.edit()
            editor.putString(storageKey, json)
            // apply writes in the background and reports no error, so the catch covers
            // serialization failures only.
            editor.apply()
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.e("PlaybackPauseHistoryManager", "保存失败: ${e.message}", e)
        }
    }

    private fun loadFromStorage() {
        try {
            val content = preferences.getString(storageKey, null)
            if (content!=null){
                val typeToken = object : TypeToken<ArrayList<Video>>() {}.type
                val historyList: ArrayList<Video> = gson.fromJson(content, typeToken)
                records.clear()
                records.addAll(historyList)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.e("PlaybackPauseHistoryManager", "加载失败: ${e.message}", e)
            // Corrupt JSON leaves the history empty instead of failing construction. The bad entry
            // stays in preferences until the next save overwrites it.
            records.clear()
        }
    }

    /**
     * 下载图片并保存到本地，同时更新对应视频的封面URL
     * @param coverUrl 封面图片的URL
     * @param bookInfo 书籍信息，用于文件命名
     */
    private fun downloadCoverImage(coverUrl: String?, bookInfo: BookInfo?) {
        // recordPause always passes a non-null string, so the book fallback applies only to null.
        // An empty string stops here.
        val imageUrl = coverUrl ?: bookInfo?.cover_url
        if (imageUrl.isNullOrEmpty()) {
            Log.i("PlaybackPauseHistoryManager", "封面URL为空，不下载图片")
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val target = Glide.with(appContext)
                    .asDrawable()
                    .load(imageUrl)
                    .submit()
                // get() blocks this IO thread until Glide finishes. A failed load throws and ends
                // in the catch below.
                val drawable = target.get()

                if (drawable != null) {
                    // 以书籍ID作为文件名的基础，缺失时随机生成
                    val bookId = bookInfo?.book_id ?: UUID.randomUUID().toString()

                    // 保存到本地
                    val savedPath = saveImageToLocal(drawable, bookId)
                    Log.i("PlaybackPauseHistoryManager", "图片下载成功，保存路径：$savedPath")

                    // 更新对应视频的封面URL为本地路径
                    if (savedPath != null) {
                        // Passes the remote URL so that records still holding it, in cover_url or
                        // book_info.cover_url, are matched.
                        updateVideoCoverUrl(imageUrl, savedPath)
                    }
                }
                // Clearing the request after the save gives Glide its decoded image back.
                Glide.with(appContext).clear(target)
            } catch (e: Exception) {
                Log.e("PlaybackPauseHistoryManager", "下载图片失败：${e.message}", e)
            }
        }
    }

    /**
     * 保存图片到本地
     * @param drawable 图片Drawable
     * @param bookId 书籍ID，用于生成文件名
     * @return 保存成功返回文件路径，失败返回null
     */
    private fun saveImageToLocal(drawable: Drawable, bookId: String): String? {
        return try {
            // 使用应用的外部存储目录
            val externalDir = appContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            if (externalDir == null) {
                Log.e("PlaybackPauseHistoryManager", "无法获取外部存储目录")
                return null
            }

            // 创建book_covers子目录
            val booksCoversDir = File(externalDir, "book_covers")
            if (!booksCoversDir.exists()) {
                booksCoversDir.mkdirs()
            }

            // 保存图片
            val imageFile = File(booksCoversDir, "book_${bookId}.jpg")
            // One file per book id, so a later cover for the same book overwrites book_<id>.jpg.
            Log.i("PlaybackPauseHistoryManager", "保存图片到：${imageFile.absolutePath}")

            // Only a bitmap is saved: any other drawable would leave an empty file.
            val bitmap = (drawable as? BitmapDrawable)?.bitmap ?: return null
            val fos = FileOutputStream(imageFile)
            // JPEG at quality 80; JPEG keeps no transparency from the bitmap.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos)
            fos.close()

            imageFile.absolutePath
        } catch (e: Exception) {
            Log.e("PlaybackPauseHistoryManager", "保存图片失败：${e.message}", e)
            null
        }
    }

    /**
     * 更新视频的封面URL为本地路径
     * @param originalUrl 原始网络URL
     * @param localPath 本地文件路径
     */
    private fun updateVideoCoverUrl(originalUrl: String?, localPath: String) {
        // Switches to the main dispatcher before reading and changing records.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // 遍历所有记录，更新对应的封面URL
                // 先收集需要更新的记录
                val recordsToUpdate = records.filter { video ->
                    video.cover_url == originalUrl || video.book_info?.cover_url == originalUrl
                }

                // 然后删除这些记录并添加更新后的记录
                recordsToUpdate.forEach { oldVideo ->
                    records.remove(oldVideo)

                    // 创建新的Video对象，更新cover_url为本地路径
                    val updatedVideo = Video(
                        oldVideo.video_id,
                        oldVideo.play_url,
                        localPath,
                        oldVideo.like_count,
                        oldVideo.book_id,
                        oldVideo.video_tags,
                        oldVideo.video_index,
                        oldVideo.book_info,
                        oldVideo.is_like,
                        oldVideo.is_favorite
                    )

                    // 复制其他属性
                    updatedVideo.posi = oldVideo.posi
                    updatedVideo.dura = oldVideo.dura
                    updatedVideo.title = oldVideo.title
                    updatedVideo.totalNumber = oldVideo.totalNumber

                    // Each updated record goes to index 0, so matches move ahead of newer records
                    // and reverse among themselves: [A, B, C] with A and B matching becomes [B',
                    // A', C].
                    records.add(0, updatedVideo)
                }

                // Saves even when nothing matched, which rewrites the same JSON.
                saveToStorage()
                Log.i("PlaybackPauseHistoryManager", "更新了 ${recordsToUpdate.size} 个视频的封面URL为本地路径")
            } catch (e: Exception) {
                Log.e("PlaybackPauseHistoryManager", "更新视频封面URL失败：${e.message}", e)
            }
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: PlaybackPauseHistoryManager? = null

        fun getInstance(context: Context): PlaybackPauseHistoryManager {
            // Double-checked locking: the volatile read skips the lock once an instance exists,
            // and the second check inside synchronized stops two threads from each creating one.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: PlaybackPauseHistoryManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }
}
