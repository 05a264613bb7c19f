/*
 * Declares the relay's sync endpoints as Retrofit suspend calls, most answered with SimpleOk, plus
 * paged alias deltas and a pairing check. The paths are relative, so they resolve against the base
 * URL the Retrofit instance was built with.
 */
package com.talbelix.tjpz.data.remote

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface RelayApi {

    @POST("sync/ping")
    suspend fun ping(): SimpleOk

    @POST("sync/batch")
    suspend fun syncBatch(@Body body: SyncBatchRequest): SimpleOk

    @POST("sync/health")
    suspend fun reportHealth(@Body body: PdaHealthPayload): SimpleOk

    @Multipart
    @POST("sync/file")
    suspend fun uploadFile(
        @Part("client_uuid") clientUuid: RequestBody,
        @Part file: MultipartBody.Part,
    ): SimpleOk

    /**
     * All uuids travel as a single query string, so the caller decides how the list is joined.
     */
    @POST("sync/ack")
    suspend fun ack(@Query("uuids") uuids: String): AckResponse

    /** 拉取增量别名变更（since 游标）。 */
    @GET("sync/aliases")
    suspend fun aliases(
        @Query("since") since: String,
        @Query("limit") limit: Int = 200,
    ): RelayAliasChanges

    /** 配对自检。 */
    @GET("sync/pair-check")
    suspend fun pairCheck(): SimpleOk
}
