/*
 * Asks a relay for connection credentials with a single JSON POST that carries the device id and a
 * withKey flag, sent through the engine's LAN client. The JSON reply is mapped onto a
 * HandshakeResult. Every failure comes back as a result with ok=false and a message instead of an
 * exception: an unparseable body, a refusal, or any thrown error.
 */
package com.talbelix.tjpz.data.remote

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** PDA：免账号配对——向中转发起一次性握手，取回连接凭据。 */
internal fun RelayPairingEngine.handshakeRequest(
    base: String,
    deviceId: String,
): RelayPairingEngine.HandshakeResult {
    return try {
        val body = buildString {
            append("{\"deviceId\":").append(quote(deviceId))
            append(",\"withKey\":true}")
        }.toRequestBody(jsonType)
        val req = Request.Builder()
            .url("${base.trimEnd('/')}/sync/handshake")
            .post(body)
            .build()
        // use closes the response whether a result is built or the lambda returns early.
        lanClient.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // A body that is not a JSON object exits the use block early with ok=false, and the
            // message includes the HTTP status.
            val obj = parseObject(text)
                ?: return@use RelayPairingEngine.HandshakeResult(
                    ok = false,
                    message = "中转响应无法解析（HTTP ${resp.code}",
                )
            val ok = obj.bool("ok")
            // When the relay rejects the request and gives no message, the fallback text includes
            // the HTTP code.
            if (!ok) {
                RelayPairingEngine.HandshakeResult(
                    ok = false,
                    message = obj.str("message").ifBlank { "配对被中转拒绝（HTTP ${resp.code}" },
                )
            } else {
                // The success path passes true as the fallback for paired, while credentials stays
                // nullable so an absent field can be told apart from false.
                RelayPairingEngine.HandshakeResult(
                    ok = true,
                    paired = obj.bool("paired", true),
                    reported = obj.bool("reported"),
                    hadCredentials = obj.boolOrNull("credentials"),
                    relayBase = obj.str("base"),
                    warehouse = obj.str("warehouse"),
                    username = obj.str("username"),
                    keyCode = obj.str("keyCode"),
                    relayKey = obj.str("relayKey"),
                    message = obj.str("message"),
                )
            }
        }
    } catch (e: Throwable) {
        // Catching Throwable also covers errors from building the request, and the exception
        // message falls back to the class name.
        RelayPairingEngine.HandshakeResult(
            ok = false,
            message = "无法连接中转（${e.message ?: e.javaClass.simpleName}）—— 请确认已在中转面板点「配对 PDA」，" +
                "且本机与中转在同一网络",
        )
    }
}
