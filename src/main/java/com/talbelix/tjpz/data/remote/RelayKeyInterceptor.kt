/*
 * OkHttp interceptor that sets X-Relay-Key from a supplier read on every request, so key changes
 * apply without rebuilding the client.
 */
package com.talbelix.tjpz.data.remote

import okhttp3.Interceptor
import okhttp3.Response

/**
 * 给每个请求带上 X-Relay-Key（来自 [keyProvider]，默认读 [RelayKeyHolder] 缓存）。
 * key 为空时直接放行。
 */
class RelayKeyInterceptor(
    private val keyProvider: () -> String? = { RelayKeyHolder.current() },
) : Interceptor {
    companion object {
        const val HEADER = "X-Relay-Key"
    }
    override fun intercept(chain: Interceptor.Chain): Response {
        val key = keyProvider()?.trim().orEmpty()
        // A blank key sends the request unchanged.
        if (key.isEmpty()) return chain.proceed(chain.request())
        val req = chain.request().newBuilder().header(HEADER, key).build()
        return chain.proceed(req)
    }
}
