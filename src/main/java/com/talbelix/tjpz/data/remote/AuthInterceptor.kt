/*
 * Adds a Bearer header to each request when a token is cached, and raises a session-expired
 * callback. Callers store the token with updateToken and the callback with setOnSessionExpired.
 * Both fields are volatile, so a write from any thread is seen by OkHttp's call threads.
 */
package com.talbelix.tjpz.data.remote

import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor : Interceptor {
    @Volatile private var cachedToken: String? = null
    @Volatile private var onSessionExpired: (() -> Unit)? = null

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder().apply {
            cachedToken?.let { header("Authorization", "Bearer $it") }
        }.build()
        val response = chain.proceed(request)

        // 401 业务码 40100 = token 失效，触发 session-expired 信号
        // 排除登录/设备登录接口自身的 401，避免登录失败时误触发"session 已过期"提示
        val path = response.request.url.encodedPath
        val isLoginCall = path.contains("/auth/login") || path.contains("/auth/device-login") || path.contains("/auth/device-auto-login")
        if (!isLoginCall && response.code == 401) {
            runCatching {
                // peekBody copies at most 1024 bytes without consuming the body, so the caller can
                // still read it. runCatching drops read errors, and the response is returned
                // unchanged.
                val bodyStr = response.peekBody(1024).string()
                if (Regex("\"code\"\\s*:\\s*40100").containsMatchIn(bodyStr)) {
                    onSessionExpired?.invoke()
                }
            }
        }

        return response
    }

    fun setOnSessionExpired(handler: () -> Unit) {
        onSessionExpired = handler
    }

    fun updateToken(token: String?) {
        cachedToken = token
    }
}
