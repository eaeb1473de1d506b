package com.platform.devicesync.repository

import android.content.Context
import android.content.SharedPreferences
import com.platform.devicesync.config.CoreConfig
import com.platform.devicesync.provisioning.FamilyApiClient
import org.json.JSONArray
import org.json.JSONObject

/** Missed incoming calls, kept in prefs: recorded locally, merged with the server's list, marked seen. */
class MissedCallsRepository(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun registerChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) =
        prefs.registerOnSharedPreferenceChangeListener(listener)

    fun unregisterChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) =
        prefs.unregisterOnSharedPreferenceChangeListener(listener)

    fun all(): List<MissedCall> {
        val array = JSONArray(prefs.getString(KEY, "[]"))
        return (0 until array.length()).map { i ->
            array.getJSONObject(i).let {
                MissedCall(it.getString("call_id"), it.getString("from_user_id"), it.getInt("from_slot"), it.getLong("timestamp"), it.getBoolean("seen"))
            }
        }
    }

    fun unseenCount(fromUserId: String): Int = all().count { it.fromUserId == fromUserId && !it.seen }

    fun record(call: MissedCall) = merge(listOf(call))

    /** Adds calls not yet known; a call seen on either side stays seen. */
    @Synchronized
    fun merge(calls: List<MissedCall>) {
        val byId = LinkedHashMap<String, MissedCall>()
        all().forEach { byId[it.callId] = it }
        calls.forEach { call ->
            val known = byId[call.callId]
            byId[call.callId] = if (known == null) call else known.copy(seen = known.seen || call.seen)
        }
        save(byId.values)
    }

    /** Marks the unseen calls from [fromUserId] as seen, here and on the server (blocking: call off the main thread). */
    fun markSeen(fromUserId: String, accessToken: String) {
        val ids = synchronized(this) {
            val calls = all()
            calls.filter { it.fromUserId == fromUserId && !it.seen }.map { it.callId }.also { ids ->
                if (ids.isNotEmpty()) save(calls.map { if (it.callId in ids) it.copy(seen = true) else it })
            }
        }
        val api = FamilyApiClient(CoreConfig.LOCALHOST, CoreConfig.LOCAL_SOCKS_PORT)
        ids.forEach { runCatching { api.markMissedCallAsSeen(accessToken, it) } }
    }

    private fun save(calls: Collection<MissedCall>) {
        val array = JSONArray()
        calls.forEach {
            array.put(JSONObject().put("call_id", it.callId).put("from_user_id", it.fromUserId)
                .put("from_slot", it.fromSlot).put("timestamp", it.timestamp).put("seen", it.seen))
        }
        prefs.edit().putString(KEY, array.toString()).apply()
    }

    private companion object {
        const val PREFS = "hotline_call_stats"
        const val KEY = "missed_calls_json"
    }
}
