/*
 * Checks and sets up this device's link to a relay: a plain ping, an authenticated pair-check
 * whose outcome goes into RelayHealth, one-step pairing and a background re-pair. Pairing and
 * healing both call provision on the configured server to get a relay address, normalize it, then
 * handshake with that relay and store the returned base and key in AppPrefs. A new key is also
 * pushed to RelayKeyHolder, which pairCheckOk reads first, so the check after a heal uses the new
 * key. Every network call runs on Dispatchers.IO and turns exceptions into a false or failed
 * result instead of throwing.
 */
package com.talbelix.tjpz.data.remote

import android.util.Log
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.talbelix.tjpz.domain.RelayPairing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * 中转配对引擎：探活、pair-check 鉴权（结果写入 RelayHealth）、一键配对与后台自愈。
 */
class RelayPairingEngine(private val prefs: AppPrefs) {

    /**
     * Used for every call to the relay itself: 3 s to connect, 10 s to read; pairCheckOk derives a
     * copy with a 5 s read.
     */
    private val lanClient = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
    /**
     * Used only by provision, which talks to the server rather than the relay, hence the longer
     * timeouts.
     */
    private val serverClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    // ======================== 合法性检查（写 RelayHealth） ========================

    /** 轻探活：只测中转是否可达，不带鉴权。 */
    suspend fun ping(base: String): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder().url(base.trimEnd('/') + "/api/v1/ping").get().build()
            lanClient.newCall(req).execute().use { it.isSuccessful }
        }.getOrDefault(false)
    }

    /** 门禁判定：已锁定中转、地址非空、探活通过且 pair-check 鉴权通过才算可达。 */
    suspend fun activeRelayReachable(): Boolean {
        // The early returns leave RelayHealth untouched; only a locked, non-blank, pingable relay
        // reaches pairCheckOk, which is what records a state.
        if (!prefs.isRelayLocked()) return false
        val base = prefs.getRelayBase("")
        if (base.isBlank()) return false
        if (!ping(base)) return false        // 不可达
        return pairCheckOk(base)
    }

    /**
     * 带 X-Relay-Key 调 GET /sync/pair-check（短超时）；通过时按中转回报的 base 跟随地址切换。
     * 返回是否通过，结果与 HTTP 状态码写入 RelayHealth。
     */
    private suspend fun pairCheckOk(base: String): Boolean = withContext(Dispatchers.IO) {
        // The in-memory key wins; a null or blank holder value falls back to the stored key.
        val key = RelayKeyHolder.current().orEmpty().ifBlank { prefs.getRelayKey("") }
        // Without any key there is nothing to authenticate with, so UNPAIRED is recorded and no
        // request is made.
        if (key.isBlank()) {
            RelayHealth.update(RelayHealth.State.UNPAIRED); return@withContext false
        }
        // Stays null when the call fails before a response arrives, such as a refused connection,
        // so fromPairCheck then gets ok=false with no code.
        var code: Int? = null
        val ok = runCatching {
            val req = Request.Builder().url(base.trimEnd('/') + "/sync/pair-check")
                .header(RelayKeyInterceptor.HEADER, key).get().build()
            // newBuilder keeps the shared client settings and only shortens the read timeout to 5
            // s.
            lanClient.newBuilder().readTimeout(5, TimeUnit.SECONDS).build().newCall(req).execute().use {
                code = it.code
                val body = it.body?.string().orEmpty()
                // Success needs a 2xx status and the raw text "ok":true in the body; the body is
                // not parsed for this test.
                val good = it.isSuccessful && body.contains("\"ok\":true")
                if (good) {
                    // Only a passing check is followed; a parse failure becomes null and is handed
                    // to applyIfChanged as is.
                    val reported = runCatching { parseObject(body)?.str("base") }.getOrNull()
                    if (RelayAddressFollow.applyIfChanged(prefs, reported)) {
                        Log.i(TAG, "中转地址已跟随切换：$base → $reported")
                    }
                }
                good
            }
        }.getOrDefault(false)
        // Called on every path after a key was found, whether the request passed, failed or threw,
        // so the latest attempt is what RelayHealth holds.
        RelayHealth.fromPairCheck(ok, code)
        ok
    }

    /**
     * 按已保存的中转地址重新做 pair-check：无地址→UNPAIRED。返回鉴权是否通过。
     */
    suspend fun refreshPairCheck(): Boolean {
        // Unlike activeRelayReachable, neither the lock flag nor a ping is checked first.
        val base = prefs.getRelayBase("").trim()
        if (base.isBlank()) { RelayHealth.update(RelayHealth.State.UNPAIRED); return false }
        return pairCheckOk(base)
    }

    // ======================== 配对 ========================

    /** 配对结果。 */
    data class PairOutcome(
        val ok: Boolean,
        val relayBase: String = "",
        val keyCode: String = "",
        val relayKey: String = "",
        val warehouse: String = "",
        val username: String = "",
        val reported: Boolean = false,
        /** 握手返回的凭据标记（未知为 null）。 */
        val credentials: Boolean? = null,
        val message: String = "",
    ) {
        /** 此次配对没拿到作业凭据。 */
        val needsCredentials: Boolean get() = credentials == false || keyCode.isBlank()
    }

    /**
     * 一键配对：/sync/pda-provision 取中转地址 → /sync/handshake → 保存地址与密钥 → 锁定本中转。
     */
    suspend fun pair(deviceId: String): PairOutcome {
        // A blank id is rejected before any network call.
        if (deviceId.isBlank()) return PairOutcome(false, message = "设备号缺失，无法配对")
        val prov = provision(deviceId)
        if (!prov.ok) return PairOutcome(false, message = prov.message)
        // A null from normalizeBase ends pairing; the message quotes the raw address from the
        // server.
        val finalBase = RelayPairing.normalizeBase(prov.relayBase)
            ?: return PairOutcome(false, message = "服务器下发的地址无效：${prov.relayBase}")

        val hs = handshake(finalBase, deviceId)
        if (!hs.ok) return PairOutcome(false, relayBase = finalBase, message = hs.message)

        // 握手成功：优先用握手回报的地址，写入 prefs 并锁定本中转
        val pairedBase = hs.base.ifBlank { finalBase }
        prefs.setRelayBase(pairedBase)
        // A blank relayKey leaves the previously stored key in place rather than clearing it. A new
        // key reaches the in-memory holder at once, so no request or pair-check sends the old one.
        if (hs.relayKey.isNotBlank()) { prefs.setRelayKey(hs.relayKey); RelayKeyHolder.update(hs.relayKey) }
        // Set last, after the base and any new key are saved, so a locked relay already has its
        // address stored.
        prefs.setRelayLocked(true)
        // The relay's warehouse takes priority; the server's provision value is only the fallback.
        val warehouse = hs.warehouse.ifBlank { prov.warehouse }
        // With a keyCode the note is empty; otherwise an unreported handshake gives the offline
        // text even if the relay sent a message, e.g. keyCode "" and reported=false.
        val note = when {
            hs.keyCode.isNotBlank() -> ""
            !hs.reported ->
                "已锁定本中转（离线），但未取得作业密钥 —— 服务器暂不可达；中转会稍后自动补报，也可在中转面板点「配对 PDA」后重试"
            hs.message.isNotBlank() -> hs.message
            else -> "已连上中转，但未取得作业密钥 —— 请在中转面板重新点「配对 PDA」后重试"
        }
        // ok is true even without a keyCode; callers tell that case apart through
        // needsCredentials.
        return PairOutcome(true, pairedBase, hs.keyCode, hs.relayKey, warehouse, hs.username, hs.reported, hs.credentials, note)
    }

    // ======================== 自愈 ========================

    /** 自愈结果。 */
    data class HealResult(
        val ok: Boolean,
        val relayBase: String = "",
        val relayKey: String = "",
        val changed: Boolean = false,
        val message: String = "",
    )

    /**
     * 后台自愈重配：重新 provision + handshake，更新保存的地址与密钥，并重做 pair-check。
     */
    suspend fun healFromServer(deviceId: String): HealResult = withContext(Dispatchers.IO) {
        /**
         * Same provision, normalize and handshake chain as pair, but the lock flag is left as it
         * is.
         */
        val prov = provision(deviceId)
        if (!prov.ok) return@withContext HealResult(false, message = prov.message)
        val base = RelayPairing.normalizeBase(prov.relayBase)
            ?: return@withContext HealResult(false, message = "服务器下发的地址无效：${prov.relayBase}")
        val hs = handshake(base, deviceId)
        if (!hs.ok) return@withContext HealResult(false, relayBase = base, message = hs.message)
        val newBase = hs.base.ifBlank { base }
        /**
         * The old values are read before anything is written so that changed can compare them.
         */
        val oldBase = prefs.getRelayBase("")
        val oldKey = prefs.getRelayKey("")
        prefs.setRelayBase(newBase)
        if (hs.relayKey.isNotBlank()) { prefs.setRelayKey(hs.relayKey); RelayKeyHolder.update(hs.relayKey) }
        val changed = oldBase != newBase || (hs.relayKey.isNotBlank() && oldKey != hs.relayKey)
        /**
         * Its return value is dropped; the result only reaches RelayHealth, and HealResult.ok
         * reflects the handshake alone.
         */
        pairCheckOk(newBase)
        HealResult(true, newBase, hs.relayKey, changed, hs.message)
    }

    /** /sync/pda-provision 的结果：中转地址、名称与仓库。 */
    data class ProvisionResult(
        val ok: Boolean,
        val relayBase: String = "",
        val relayName: String = "",
        val warehouse: String = "",
        val message: String = "",
    )

    /**
     * Posts {"deviceId":...} to the server base from prefs; exceptions become a failed result
     * carrying the exception message.
     */
    suspend fun provision(deviceId: String): ProvisionResult = withContext(Dispatchers.IO) {
        runCatching {
            val server = prefs.getServerBase("").trimEnd('/')
            val payload = "{\"deviceId\":" + quote(deviceId) + "}"
            val req = Request.Builder().url("$server/sync/pda-provision")
                .post(payload.toRequestBody(jsonType)).build()
            serverClient.newCall(req).execute().use { resp ->
                val o = parseObject(resp.body?.string().orEmpty())
                // A 2xx body that is not a JSON object or lacks ok=true still fails; the message
                // falls back to e.g. "HTTP 200".
                if (!resp.isSuccessful || o == null || !o.bool("ok")) {
                    ProvisionResult(false, message = o?.str("message").orEmpty().ifBlank { "HTTP ${resp.code}" })
                } else {
                    ProvisionResult(true, o.str("relayBase"), o.str("relayName"), o.str("warehouse"), o.str("message"))
                }
            }
        }.getOrElse { ProvisionResult(false, message = it.message ?: it.toString()) }
    }

    private data class HandshakeResult(
        val ok: Boolean,
        val paired: Boolean = false,
        val reported: Boolean = false,
        val credentials: Boolean? = null,
        val base: String = "",
        val warehouse: String = "",
        val username: String = "",
        val keyCode: String = "",
        val relayKey: String = "",
        val message: String = "",
    )

    /** /sync/handshake：向中转登记设备，取回地址、仓库、作业密钥与中转密钥。 */
    private suspend fun handshake(base: String, deviceId: String): HandshakeResult = withContext(Dispatchers.IO) {
        runCatching {
            val payload = "{\"deviceId\":" + quote(deviceId) + "}"
            val req = Request.Builder().url(base.trimEnd('/') + "/sync/handshake")
                .post(payload.toRequestBody(jsonType)).build()
            lanClient.newCall(req).execute().use { resp ->
                val o = parseObject(resp.body?.string().orEmpty())
                // A 2xx JSON object goes to the else branch even when it says ok=false, so the
                // relay's own ok and message reach the caller.
                if (!resp.isSuccessful || o == null) {
                    HandshakeResult(false, message = o?.str("message").orEmpty().ifBlank { "HTTP ${resp.code}" })
                } else {
                    val device = o.obj("device")
                    HandshakeResult(
                        ok = o.bool("ok"),
                        paired = o.bool("paired"),
                        reported = o.bool("reported"),
                        credentials = o.boolOrNull("credentials"),
                        base = o.str("base"),
                        warehouse = o.str("warehouse"),
                        username = device?.str("username").orEmpty(),
                        keyCode = device?.str("keyCode").orEmpty(),
                        relayKey = o.str("relayKey"),
                        message = o.str("message"),
                    )
                }
            }
        }.getOrElse { HandshakeResult(false, message = it.message ?: it.toString()) }
    }

    // ======================== JSON 工具 ========================

    private fun parseObject(text: String): JsonObject? =
        runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()

    /**
     * Missing keys, JSON null and values that cannot be read as a string all yield "".
     */
    private fun JsonObject.str(key: String): String {
        val e = get(key) ?: return ""
        if (e.isJsonNull) return ""
        return runCatching { e.asString }.getOrDefault("")
    }

    /**
     * Missing, null or unreadable values yield def, false by default.
     */
    private fun JsonObject.bool(key: String, def: Boolean = false): Boolean {
        val e = get(key) ?: return def
        if (e.isJsonNull) return def
        return runCatching { e.asBoolean }.getOrDefault(def)
    }

    private fun JsonObject.boolOrNull(key: String): Boolean? {
        val e = get(key) ?: return null
        if (e.isJsonNull) return null
        return runCatching { e.asBoolean }.getOrNull()
    }

    private fun JsonObject.num(key: String, def: Int): Int {
        val e = get(key) ?: return def
        if (e.isJsonNull) return def
        return runCatching { e.asInt }.getOrDefault(def)
    }

    /**
     * Only a JSON object is returned; null or any other type gives null.
     */
    private fun JsonObject.obj(key: String): JsonObject? {
        val e = get(key) ?: return null
        return if (e.isJsonObject) e.asJsonObject else null
    }

    /** 转成带引号的 JSON 字符串字面量。 */
    private fun quote(s: String): String {
        val sb = StringBuilder("\"")
        for (ch in s) {
            when (ch) {
                '\t' -> sb.append("\\t")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                else -> if (ch < ' ') sb.append(String.format("\\u%04x", ch.code)) else sb.append(ch)
            }
        }
        return sb.append('"').toString()
    }

    private companion object {
        private const val TAG = "RelayPairing"
        val EMPTY_BODY: RequestBody = ByteArray(0).toRequestBody(null)
    }
}
