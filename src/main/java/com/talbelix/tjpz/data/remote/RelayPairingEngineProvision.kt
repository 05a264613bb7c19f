/*
 * Requests relay pairing details for a device from the configured server on the IO dispatcher, and
 * returns every outcome as a ProvisionResult rather than throwing. Blank inputs fail before any
 * request is sent. On success it carries the relay base, name and warehouse, each empty when
 * absent.
 */
package com.talbelix.tjpz.data.remote

import com.talbelix.tjpz.data.remote.RelayPairingEngine.ProvisionResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 向服务器请求设备配对地址（device-provision），返回中继地址、名称与仓库。
 */
internal suspend fun RelayPairingEngine.provision(deviceId: String): ProvisionResult = withContext(Dispatchers.IO) {
    if (deviceId.isBlank()) return@withContext ProvisionResult(false, error = "设备号缺失，无法请求配对地址")
    val serverBase = prefs.getServerBase("https://api.example")
        .trim().trimEnd('/')
    if (serverBase.isBlank()) return@withContext ProvisionResult(false, error = "未配置服务器地址")
    val url = "$serverBase/api/auth/device-provision"
    val body = """{"deviceId":${quote(deviceId)}}"""
    try {
        val req = Request.Builder().url(url)
            .post(body.toRequestBody(jsonType)).build()
        serverClient.newCall(req).execute().use { resp ->
            val root = parseObject(resp.body?.string().orEmpty())
            // Success requires an HTTP success status, a parsed JSON object and a code of 0; -1 is
            // passed as the fallback value for code.
            if (resp.isSuccessful && root != null && num(root, "code", -1) == 0) {
                val data = obj(root, "data")
                ProvisionResult(
                    true,
                    relayBase = data?.let { str(it, "relayBase") }.orEmpty(),
                    relayName = data?.let { str(it, "relayName") }.orEmpty(),
                    warehouse = data?.let { str(it, "warehouse") }.orEmpty(),
                )
            } else {
                // A blank or missing message falls back to the HTTP-code hint, e.g. 502.
                val msg = (root?.let { str(it, "message") } ?: "").ifBlank {
                    "服务器无响应（HTTP ${resp.code}），请稍后重试"
                }
                ProvisionResult(false, error = msg)
            }
        }
    } catch (e: Throwable) {
        // Network or parsing errors become a failure whose text is the exception message or class
        // name.
        ProvisionResult(false, error = "无法连接服务器：${e.message ?: e.javaClass.simpleName}")
    }
}
