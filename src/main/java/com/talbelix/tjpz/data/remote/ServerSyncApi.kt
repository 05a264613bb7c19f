/*
 * Declares a single GET of api/health that returns an envelope with untyped data.
 */
package com.talbelix.tjpz.data.remote

import retrofit2.http.GET

/** 服务器健康检查接口。 */
interface ServerSyncApi {
    @GET("api/health")
    suspend fun health(): ApiEnvelope<Any?>
}
