/*
 * Calls static configuration methods of the Umeng SDK through reflection, so builds without that
 * SDK still run. Each method looks the class up by name on every call and invokes the static
 * method with a null receiver. A missing class becomes a skip, and any other failure becomes an
 * error log, so nothing is thrown to callers.
 */
package com.selrivan.cyber_video_player.utils

import android.content.Context
import android.util.Log

/**
 * 通过反射调用友盟通用接口和预初始化（Preinit）
 * 让不带有友盟 SDK 的发布渠道打包时也能运行，防止出现 ClassNotFoundException 导致的崩溃。
 */
object UmengHelper {
    private const val TAG = "UmengHelper"
    private const val UM_CONFIGURE_CLASS = "com.umeng.commonsdk.UMConfigure"

    /**
     * 友盟预初始化
     */
    fun preInit(context: Context, appkey: String, channel: String) {
        try {
            val clazz = Class.forName(UM_CONFIGURE_CLASS)
            // The parameter types must match the SDK signature exactly, or getMethod throws
            // NoSuchMethodException, which lands in the generic catch below.
            val method = clazz.getMethod("preInit", Context::class.java, String::class.java, String::class.java)
            method.invoke(null, context, appkey, channel)
            Log.d(TAG, "Umeng preInit executed successfully via reflection.")
        } catch (e: ClassNotFoundException) {
            // 无友盟的渠道直接忽略
            Log.d(TAG, "Umeng SDK is not included in this build channel. preInit skipped.")
        } catch (e: Exception) {
            Log.e(TAG, "Error executing Umeng preInit via reflection", e)
        }
    }

    /**
     * 开启或关闭日志调试
     */
    fun setLogEnabled(enabled: Boolean) {
        try {
            val clazz = Class.forName(UM_CONFIGURE_CLASS)
            // javaPrimitiveType resolves to the primitive boolean, which matches a boolean
            // parameter, whereas the boxed Boolean class would not be found.
            val method = clazz.getMethod("setLogEnabled", Boolean::class.javaPrimitiveType)
            method.invoke(null, enabled)
            Log.d(TAG, "Umeng setLogEnabled executed successfully via reflection.")
        } catch (e: ClassNotFoundException) {
            // 无友盟的渠道直接忽略
        } catch (e: Exception) {
            Log.e(TAG, "Error executing Umeng setLogEnabled via reflection", e)
        }
    }

    /**
     * 正式初始化友盟
     */
    fun init(context: Context, appkey: String, channel: String, deviceType: Int, pushSecret: String?) {
        try {
            val clazz = Class.forName(UM_CONFIGURE_CLASS)
            val method = clazz.getMethod("init", Context::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType, String::class.java)
            // pushSecret may be null and is passed on as it is. deviceType is boxed by invoke and
            // unboxed for the int parameter.
            method.invoke(null, context, appkey, channel, deviceType, pushSecret)
            Log.d(TAG, "Umeng init executed successfully via reflection.")
        } catch (e: ClassNotFoundException) {
            Log.d(TAG, "Umeng SDK is not included in this build channel. init skipped.")
        } catch (e: Exception) {
            Log.e(TAG, "Error executing Umeng init via reflection", e)
        }
    }
}
