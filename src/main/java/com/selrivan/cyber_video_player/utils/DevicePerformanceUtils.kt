/*
 * Classifies the device as low-end or high-end from three checks: total RAM, free space on the
 * data partition and the processor count reported to the runtime. A device counts as low-end if
 * any single check falls below its threshold, and getPerformanceLevel maps that verdict to a
 * display string. The storage check formats its log through ApplicationContextProvider, so that
 * provider must be initialized first; otherwise the exception is caught and the storage check
 * reports false.
 */
package com.selrivan.cyber_video_player.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.text.format.Formatter
import android.util.Log

/**
 * 设备性能工具类
 * 用于检测当前设备的性能等级，包括RAM、ROM、CPU核心数等
 */
object DevicePerformanceUtils {

    private const val TAG = "DevicePerformanceUtils"

    // 判定为中低端设备的阈值
    private const val LOW_END_RAM_THRESHOLD = 3L * 1024 * 1024 * 1024   // 3GB
    private const val LOW_END_STORAGE_THRESHOLD = 8L * 1024 * 1024 * 1024 // 8GB
    private const val LOW_END_CPU_CORES_THRESHOLD = 4  // 4核CPU

    /**
     * 检查设备是否为低端机
     *
     * @param context 应用上下文
     * @return 是否为低端机
     */
    fun isLowEndDevice(context: Context): Boolean {
        // Short-circuits on the first failing check, so later checks and their log lines are
        // skipped; e.g. a 2 GB device returns true without reading storage or CPU.
        return !isHighEndRAM(context) || !isHighEndStorage() || !isHighEndCPU()
    }

    /**
     * 检查设备RAM是否足够（高端机）
     *
     * @param context 应用上下文
     * @return 是否是高端RAM设备
     */
    private fun isHighEndRAM(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memInfo)

        val totalRAM = memInfo.totalMem
        Log.d(TAG, "Total RAM: ${Formatter.formatFileSize(context, totalRAM)}")

        return totalRAM >= LOW_END_RAM_THRESHOLD
    }

    /**
     * 检查设备存储空间是否足够（高端机）
     *
     * @return 是否是高端存储设备
     */
    private fun isHighEndStorage(): Boolean {
        try {
            val stat = StatFs(Environment.getDataDirectory().path)
            val blockSize = stat.blockSizeLong
            val availableBlocks = stat.availableBlocksLong
            // Counts only space currently available to the app, not total capacity; e.g. 4096-byte
            // blocks times 1,000,000 free blocks is about 4.1 GB, below the 8 GB line.
            val availableStorage = blockSize * availableBlocks

            Log.d(TAG, "Available storage: ${Formatter.formatFileSize(ApplicationContextProvider.getContext(), availableStorage)}")

            return availableStorage >= LOW_END_STORAGE_THRESHOLD
        } catch (e: Exception) {
            Log.e(TAG, "Error checking storage", e)
            // Any failure here, including an uninitialized ApplicationContextProvider, makes the
            // device count as low-end.
            return false
        }
    }

    /**
     * 检查CPU性能（核心数）
     *
     * @return 是否是高端CPU设备
     */
    private fun isHighEndCPU(): Boolean {
        val cpuCores = Runtime.getRuntime().availableProcessors()
        Log.d(TAG, "CPU cores: $cpuCores")
        return cpuCores >= LOW_END_CPU_CORES_THRESHOLD
    }

    /**
     * 获取设备性能等级描述
     *
     * @param context 应用上下文
     * @return 性能等级描述字符串
     */
    fun getPerformanceLevel(context: Context): String {
        return if (isLowEndDevice(context)) {
            "中低端设备"
        } else {
            "高端设备"
        }
    }

    /**
     * 获取详细设备信息（用于调试）
     *
     * @param context 应用上下文
     * @return 设备信息字符串
     */
    fun getDeviceInfo(context: Context): String {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memInfo)

        val totalRAM = Formatter.formatFileSize(context, memInfo.totalMem)
        val cpuCores = Runtime.getRuntime().availableProcessors()

        return "Device: ${Build.MODEL}, " +
                "RAM: $totalRAM, " +
                "CPU Cores: $cpuCores, " +
                "SDK: ${Build.VERSION.SDK_INT}"
    }
}
