/*
 * Probes a relay base on the IO dispatcher with an empty POST to sync/ping. It reports reachable
 * only for a successful response whose body contains the ok-true marker, and any exception yields
 * false.
 */
package com.talbelix.tjpz.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * 探测中继地址：POST {base}/sync/ping，响应成功且包含 "ok":true 时返回 true，任何异常均返回 false。
 */
internal suspend fun RelayPairingEngine.ping(base: String): Boolean = withContext(Dispatchers.IO) {
    if (base.isBlank()) return@withContext false
    try {
        val req = Request.Builder()
            .url(base.trimEnd('/') + "/sync/ping")
            .post(RelayPairingEngine.EMPTY_BODY)
            .build()
        val pingClient = lanClient.newBuilder()
            .readTimeout(3, TimeUnit.SECONDS)
            .build()
        pingClient.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            resp.isSuccessful && body.contains("\"ok\":true")
        }
    } catch (_: Throwable) {
        false
    }
}
