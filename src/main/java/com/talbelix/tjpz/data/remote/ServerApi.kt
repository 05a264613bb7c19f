package com.talbelix.tjpz.data.remote

import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 服务器 API。
 */
interface ServerApi {

    /** 按运单号查询包裹状态。 */
    @GET("api/packages/by-tracking/{trackingNo}")
    suspend fun statusByTracking(
        @Path("trackingNo") trackingNo: String,
    ): ApiEnvelope<TrackingStatusResult>

    /** PDA 端删除包裹。 */
    @POST("api/packages/{id}/delete-from-pda")
    suspend fun deleteFromPda(
        @Path("id") id: String,
    ): ApiEnvelope<DeleteFromPdaResult>

    /** 客户码列表。 */
    @GET("api/customers/codes")
    suspend fun customerCodes(): ApiEnvelope<List<CustomerCodeDto>>

    /**
     * 客户别名变更。
     * GET /api/customers/aliases/changes?since={since}&limit={N}
     */
    @GET("api/customers/aliases/changes")
    suspend fun aliasChanges(
        @Query("since") since: String,
        @Query("limit") limit: Int = 200,
    ): ApiEnvelope<AliasChangesData>

    /**
     * PDA 通知规则表。
     * GET /api/alerts/rules/pda
     */
    @GET("api/alerts/rules/pda")
    suspend fun pdaRules(): ApiEnvelope<List<PdaRuleDto>>
}
