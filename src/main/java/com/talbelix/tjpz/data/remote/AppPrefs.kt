/*
 * Keeps the app's login state, endpoints, device settings and small bookkeeping values in one
 * preferences DataStore. Each value is exposed either as a Flow mapped from the store's data or
 * through suspend getters that read the first snapshot, with setters running edit transactions.
 * Several setters read the current value first and skip the write when it is equal or not higher.
 * Flags and some numbers are stored as strings, so getters parse them and fall back to defaults
 * when the value is missing or malformed.
 */
package com.talbelix.tjpz.data.remote

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.talbelix.tjpz.domain.FbaBoxNo
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** The app's one preferences DataStore. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "tjpz_prefs")

class AppPrefs(private val context: Context) {

    private val KEY_TOKEN        = stringPreferencesKey("auth_token")
    private val KEY_USERNAME     = stringPreferencesKey("username")
    private val KEY_USERNAME_NAME= stringPreferencesKey("user_name")
    private val KEY_PASSWORD     = stringPreferencesKey("password")
    private val KEY_RELAY_BASE   = stringPreferencesKey("relay_base")
    private val KEY_RELAY_KEY    = stringPreferencesKey("relay_key")
    // Only "1" counts as locked, so a missing key or "0" reads as unlocked in isRelayLocked.
    private val KEY_RELAY_LOCKED = stringPreferencesKey("relay_locked")  // "1"=锁定
    private val KEY_SERVER_BASE  = stringPreferencesKey("server_base")
    private val KEY_DEVICE_MODE  = stringPreferencesKey("device_mode")
    private val KEY_DEVICE_ID    = stringPreferencesKey("device_id")

    // 非空即已绑定，值=绑定的用户名
    private val KEY_BOUND       = stringPreferencesKey("bound")
    // These Flows map the whole store, so they can emit again with the same value when some other
    // key is edited.
    val token: Flow<String?> = context.dataStore.data.map { it[KEY_TOKEN] }
    val username: Flow<String?> = context.dataStore.data.map { it[KEY_USERNAME] }
    val userName: Flow<String?> = context.dataStore.data.map { it[KEY_USERNAME_NAME] }
    val password: Flow<String?> = context.dataStore.data.map { it[KEY_PASSWORD] }
    // All three keys are written in one edit, so readers never see a new token paired with an old
    // username or name.
    suspend fun saveAuth(token: String, username: String, name: String) {
        context.dataStore.edit {
            it[KEY_TOKEN] = token
            it[KEY_USERNAME] = username
            it[KEY_USERNAME_NAME] = name
        }
    }
    suspend fun savePassword(pwd: String) { context.dataStore.edit { it[KEY_PASSWORD] = pwd } }
    suspend fun getPassword() = password.first()
    suspend fun saveToken(token: String) { context.dataStore.edit { it[KEY_TOKEN] = token } }
    // Only the three auth keys are removed; the saved password, binding and relay settings stay.
    suspend fun clearAuth() {
        context.dataStore.edit {
            it.remove(KEY_TOKEN); it.remove(KEY_USERNAME); it.remove(KEY_USERNAME_NAME)
        }
    }
    // Drops the binding, the auth keys and the relay key together. The password, relay base,
    // server base, lock flag and device id are kept.
    suspend fun clearBinding() {
        context.dataStore.edit {
            it.remove(KEY_BOUND); it.remove(KEY_TOKEN)
            it.remove(KEY_USERNAME); it.remove(KEY_USERNAME_NAME)
            it.remove(KEY_RELAY_KEY)
        }
    }
    suspend fun getToken() = token.first()

    val serverBase: Flow<String?> = context.dataStore.data.map { it[KEY_SERVER_BASE] }

    suspend fun setRelayBase(base: String) { context.dataStore.edit { it[KEY_RELAY_BASE] = base } }
    suspend fun setRelayKey(key: String) { context.dataStore.edit { it[KEY_RELAY_KEY] = key } }
    // Comparing first avoids an edit when the value is unchanged, so no write and no new emission
    // happen.
    suspend fun setServerBase(base: String) {
        if (context.dataStore.data.first()[KEY_SERVER_BASE] != base) {
            context.dataStore.edit { it[KEY_SERVER_BASE] = base }
        }
    }

    val relayBase: Flow<String?> = context.dataStore.data.map { it[KEY_RELAY_BASE] }
    val relayKey: Flow<String?> = context.dataStore.data.map { it[KEY_RELAY_KEY] }

    // The fallback applies only when the key is absent; a stored empty string is returned as is.
    suspend fun getRelayBase(fallback: String) = relayBase.first() ?: fallback
    suspend fun getRelayKey(fallback: String)  = relayKey.first() ?: fallback

    /** 锁定状态：true=锁定 */
    suspend fun isRelayLocked() =
        context.dataStore.data.first()[KEY_RELAY_LOCKED] == "1"
    suspend fun setRelayLocked(locked: Boolean) {
        context.dataStore.edit { it[KEY_RELAY_LOCKED] = if (locked) "1" else "0" }
    }

    suspend fun getServerBase(fallback: String) = serverBase.first() ?: fallback

    /** 显示适配开关（默认开启=true） */
    private val KEY_DISP_ADAPTIVE = stringPreferencesKey("disp_adaptive")
    // Defaults to on: a missing key or "1" gives true, and only "0" gives false.
    suspend fun isDisplayAdaptive() =
        context.dataStore.data.first()[KEY_DISP_ADAPTIVE] != "0"
    suspend fun setDisplayAdaptive(enabled: Boolean) {
        context.dataStore.edit { it[KEY_DISP_ADAPTIVE] = if (enabled) "1" else "0" }
    }

    /** 未设置时返回 "pda" */
    suspend fun getDeviceMode(): String =
        deviceMode.first() ?: "pda"

    // Read by getOrCreateDeviceId; null until the first id has been generated.
    val deviceId: Flow<String?> = context.dataStore.data.map { it[KEY_DEVICE_ID] }

    val deviceMode: Flow<String?> = context.dataStore.data.map { it[KEY_DEVICE_MODE] }
    suspend fun setDeviceMode(mode: String) {
        if(context.dataStore.data.first()[KEY_DEVICE_MODE] != mode) {
            context.dataStore.edit { it[KEY_DEVICE_MODE] = mode }
        }
    }

    /** 获取（或首次生成）设备常驻 UUID */
    suspend fun getOrCreateDeviceId(): String {
        val existing = deviceId.first()
        if (existing != null) return existing
        // The random id is persisted, so later calls return this same value instead of a new one.
        val new = UUID.randomUUID().toString()
        context.dataStore.edit { it[KEY_DEVICE_ID] = new }
        return new
    }

    val bound: Flow<String?> = context.dataStore.data.map { it[KEY_BOUND] }

    // Any stored value, even an empty string, counts as bound; only clearBinding removes it.
    suspend fun isBound() = bound.first() != null
    suspend fun setBound(username: String) { context.dataStore.edit { it[KEY_BOUND] = username } }
    suspend fun getBoundUsername() = bound.first()

    // ── 健康上报相关 ──

    /** 上次上报时间戳（ms），0=从未上报 */
    private val KEY_HEALTH_LAST_REPORT_AT = longPreferencesKey("health_last_report_at")
    // Returns 0 when nothing has been stored, which callers treat as never reported.
    suspend fun getHealthLastReportAt(): Long =
        context.dataStore.data.first()[KEY_HEALTH_LAST_REPORT_AT] ?: 0L
    suspend fun setHealthLastReportAt(atMs: Long) {
        context.dataStore.edit { it[KEY_HEALTH_LAST_REPORT_AT] = atMs }
    }

    /** 上次同步成功时间戳，null=从未 */
    private val KEY_LAST_SYNC_SUCCESS_AT = stringPreferencesKey("last_sync_success_at")
    /** 上次同步失败条数 */
    private val KEY_LAST_SYNC_FAILED = stringPreferencesKey("last_sync_failed")
    // Stored as text, so a value that does not parse as a Long reads as null, the same as never
    // synced.
    suspend fun getLastSyncSuccessAt(): Long? =
        context.dataStore.data.first()[KEY_LAST_SYNC_SUCCESS_AT]?.toLongOrNull()
    suspend fun setLastSyncSuccessAt(ts: Long) {
        context.dataStore.edit { it[KEY_LAST_SYNC_SUCCESS_AT] = ts.toString() }
    }
    // A missing or unparsable count reads as 0.
    suspend fun getLastSyncFailed(): Int =
        context.dataStore.data.first()[KEY_LAST_SYNC_FAILED]?.toIntOrNull() ?: 0
    suspend fun setLastSyncFailed(n: Int) {
        context.dataStore.edit { it[KEY_LAST_SYNC_FAILED] = n.toString() }
    }

    // ── 告警：记录上次拉取的日期 ──
    private val KEY_ALERT_LAST_FETCH_DATE = stringPreferencesKey("alert_last_fetch_date")
    suspend fun getAlertLastFetchDate(): String? =
        context.dataStore.data.first()[KEY_ALERT_LAST_FETCH_DATE]
    suspend fun setAlertLastFetchDate(date: String) {
        context.dataStore.edit { it[KEY_ALERT_LAST_FETCH_DATE] = date }
    }

    // ── 已同步的最大 seq：存原串不限位数，比大小用 BigInteger ──
    private val KEY_ALIAS_SEQ = stringPreferencesKey("alias_seq")
    // "0" when unset, so the first valid seq of "1" or more passes the check in setAliasSeq.
    suspend fun getAliasSeq(): String = context.dataStore.data.first()[KEY_ALIAS_SEQ] ?: "0"

    /** 仅当新 seq 为非空纯数字且严格大于当前值时写入 */
    suspend fun setAliasSeq(seq: String) {
        // Rejects "", "-5" and "12a" without writing anything.
        if (seq.isEmpty() || !seq.all { it.isDigit() }) return
        val cur = getAliasSeq()
        // Compared by numeric value, not by text: with cur "100", seq "0099" is 99 and is skipped,
        // while "101" is written.
        if (cur.isNotEmpty() && seq.toBigInteger() <= cur.toBigInteger()) return
        context.dataStore.edit { it[KEY_ALIAS_SEQ] = seq }
    }

    // ── FBA 扫码基准箱号（按单号隔离，单号去空白并转大写作为 key 后缀） ──
    private fun fbaBoxBaseKey(docNo: String) = stringPreferencesKey("fba_box_base_${docNo.trim().uppercase()}")

    /** 读该单号的基准箱号（单号为空或未设过返回 null） */
    suspend fun getFbaBoxBase(docNo: String): String? {
        // A blank document number has no key and always reads null.
        if (docNo.isBlank()) return null
        return context.dataStore.data.first()[fbaBoxBaseKey(docNo)]
    }

    /** 写基准箱号——只升不降：已有基准 >= 本次则不覆盖 */
    suspend fun setFbaBoxBase(docNo: String, boxNo: String) {
        if (docNo.isBlank() || boxNo.isBlank()) return
        // The key uses the trimmed, upper-cased document number, so " ab12 " and "AB12" share one
        // stored base.
        val key = fbaBoxBaseKey(docNo)
        val cur = context.dataStore.data.first()[key]
        // Writes only when FbaBoxNo.atOrBelow returns false for the new box number against the
        // current value, which is null if none is stored yet.
        if (!FbaBoxNo.atOrBelow(boxNo, cur)) {
            context.dataStore.edit { it[key] = boxNo }
        }
    }

    // ── 上次有效路由 ──
    private val KEY_LAST_ROUTE  = stringPreferencesKey("last_route")
    private val KEY_LAST_PARENT = stringPreferencesKey("last_parent")

    /** 保存最后有效路由，parent 可选；路由为空时一并清除父路由 */
    suspend fun saveLastRoute(route: String?, parent: String? = null) {
        // Route and parent change in one edit, so a reader never sees a new route with the
        // previous route's parent.
        context.dataStore.edit { p ->
            if (route.isNullOrBlank()) {
                p.remove(KEY_LAST_ROUTE)
                p.remove(KEY_LAST_PARENT)
            } else {
                p[KEY_LAST_ROUTE] = route
                // A blank parent removes the stored one, so a parent left over from an earlier
                // route cannot pair with this route.
                if (parent.isNullOrBlank()) p.remove(KEY_LAST_PARENT) else p[KEY_LAST_PARENT] = parent
            }
        }
    }

    /** 获取上次有效路由 */
    suspend fun getLastRoute(): String? = context.dataStore.data.first()[KEY_LAST_ROUTE]
    /** 获取上次 parent */
    suspend fun getLastParent(): String? = context.dataStore.data.first()[KEY_LAST_PARENT]
}
