package com.norvotia

import android.content.Context
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Reports a native/VPN error to the JS app layer through the
 * [EVENT_NAME] ("ClashNativeError") DeviceEventEmitter event.
 *
 * Every error is also queued in SharedPreferences, so errors raised while
 * there is no active React instance can be picked up later via [drain].
 */
object ClashErrorEmitter {
    private const val TAG = "ClashErrorEmitter"

    const val EVENT_NAME = "ClashNativeError"

    fun emit(context: Context, code: String, message: String?, detail: String? = null) {
        val safeMessage = message?.take(500) ?: code
        Log.e(TAG, "emit code=$code message=$safeMessage detail=$detail")
        enqueue(context, code, safeMessage, detail)

        val reactContext = (context as? ReactContext)
            ?: (context.applicationContext as? ReactContext)
            ?: return
        if (!reactContext.hasActiveReactInstance()) {
            return
        }
        try {
            val payload: WritableMap = Arguments.createMap().apply {
                putString("code", code)
                putString("message", safeMessage)
                if (detail != null) {
                    putString("detail", detail)
                }
            }
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(EVENT_NAME, payload)
        } catch (e: Exception) {
            Log.w(TAG, "emit to JS failed; kept in queue", e)
        }
    }

    /**
     * Returns all queued events and clears the queue.
     */
    fun drain(context: Context): WritableArray {
        val array: WritableArray = Arguments.createArray()
        try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val raw = prefs.getString(KEY_PENDING, "")
            prefs.edit().remove(KEY_PENDING).apply()
            if (raw.isNullOrBlank()) return array
            // Entries are separated by '\n'; fields within an entry by '\t'.
            for (line in raw.split('\n')) {
                if (line.isBlank()) continue
                val parts = line.split('\t', limit = 3)   // code \t message \t detail
                val msg: WritableMap = Arguments.createMap().apply {
                    putString("code", parts.getOrNull(0) ?: "")
                    putString("message", parts.getOrNull(1) ?: "")
                    if (parts.size > 2 && parts[2].isNotEmpty()) putString("detail", parts[2])
                }
                array.pushMap(msg)
            }
        } catch (e: Exception) {
            Log.w(TAG, "drain failed", e)
        }
        return array
    }

    private const val PREFS = "clash_error_queue"
    private const val KEY_PENDING = "pending_json"

    private fun enqueue(context: Context, code: String, message: String, detail: String?) {
        try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Use a simple format to avoid JSON escaping hell: code \t message \t detail
            val existing = prefs.getString(KEY_PENDING, "") ?: ""
            val entry = buildString {
                append(code)
                append('\t')
                append(message.replace('\n', ' '))
                append('\t')
                append(detail?.replace('\n', ' ') ?: "")
            }
            val updated = if (existing.isEmpty()) entry else existing + '\n' + entry
            prefs.edit().putString(KEY_PENDING, updated).apply()
        } catch (e: Exception) {
            Log.w(TAG, "enqueue failed", e)
        }
    }
}
