package com.selrivan

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.blankj.utilcode.util.Utils
import com.selrivan.cyber_video_player.utils.ApplicationContextProvider
import com.selrivan.cyber_video_player.utils.UmengHelper
import java.io.File

// 角色 / Role: Application
// 功能 / Description: 全局上下文、前后台状态、播放器缓存目录
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        app = this
        ApplicationContextProvider.initialize(this)
        // utilcode's own start-up provider is not merged into this manifest.
        Utils.init(this)
        // The analytics SDK is not in every build; the helper skips it by reflection.
        UmengHelper.preInit(this, "", "default")
        txCacheDir = File(cacheDir, "txvod").apply { mkdirs() }
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                startedActivities++
            }

            // Leaves the foreground as soon as the last started activity stops.
            override fun onActivityStopped(activity: Activity) {
                startedActivities = (startedActivities - 1).coerceAtLeast(0)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    companion object {
        private lateinit var app: App
        private var startedActivities = 0

        /** The player SDK's cache folder, made in onCreate. */
        lateinit var txCacheDir: File
            private set

        val instance: App
            @JvmName("currentInstance") get() = app

        fun getInstance(): App = app

        fun isInForeground(): Boolean = startedActivities > 0
    }
}
