package com.talbelix.tjpz.data.remote

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** ASN 接口 */
interface AsnApi {

    /** GET /asn/box?boxNo= — 按箱号查询。 */
    @GET("asn/box")
    suspend fun boxLookup(
        @Query("boxNo") boxNo: String,
    ): AsnEnvelope<AsnBoxLookupResult>

    /** GET /asn/batches?status= — 列出 ASN 批次（status 可选筛选）。 */
    @GET("asn/batches")
    suspend fun listBatches(
        @Query("status") status: String? = null,
    ): AsnEnvelope<AsnBatchesResult>

    /** GET /asn/docs?batchNo= — 查询某批次的单据。 */
    @GET("asn/docs")
    suspend fun docs(
        @Query("batchNo") batchNo: String,
    ): AsnEnvelope<AsnDocsResult>

    /** GET /asn/progress?batchNo=&specKey= — 查询某批次的进度（specKey 可选）。 */
    @GET("asn/progress")
    suspend fun progress(
        @Query("batchNo") batchNo: String,
        @Query("specKey") specKey: String? = null,
    ): AsnEnvelope<AsnProgressResult>

    /** POST /asn/batch — 创建一个 ASN 批次。 */
    @POST("asn/batch")
    suspend fun createBatch(@Body body: AsnCreateBatchRequest): AsnEnvelope<AsnBatch>

    /** GET /asn/pending-docs?customerCode=&warehouse= — 列出待处理单据（两个参数均可选）。 */
    @GET("asn/pending-docs")
    suspend fun pendingDocs(
        @Query("customerCode") customerCode: String? = null,
        @Query("warehouse") warehouse: String? = null,
    ): AsnEnvelope<AsnPendingDocsResult>

    /** POST /asn/scan — 提交扫描。 */
    @POST("asn/scan")
    suspend fun scan(@Body body: AsnScanRequest): AsnEnvelope<AsnScanResult>

}
