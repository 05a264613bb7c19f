/*
 * Turns every ASN relay call into an AsnOutcome. Each public method hands its Retrofit call to
 * call, which runs on the IO dispatcher and unwraps the {code,message,data} envelope. HTTP errors
 * go to httpFail, which tries to read an envelope from the error body. Any other exception becomes
 * UNREACHABLE. asnParamMessage picks the text shown for a parameter failure.
 */
package com.talbelix.tjpz.data.remote

import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * 到货扫描（ASN）中转客户端。
 *
 * 统一信封 {code,message,data}；code:0=成功。
 * 非 0 映射 [AsnOutcome.Fail]，HTTP 非 2xx 尽量从错误体解码信封 {code,message}，
 * 解码失败则按 HTTP 码给提示；其他异常视为中转不可达。
 *
 * 所有方法在 IO 调度器执行，绝不阻塞 UI 线程。
 */
class AsnClient(private val baseUrl: String) {

    /**
     * The Retrofit service is built once per client from baseUrl and shared by every method.
     */
    private val api: AsnApi = ApiFactory.relayRetrofit(baseUrl).create(AsnApi::class.java)

    suspend fun createBatch(body: AsnCreateBatchRequest): AsnOutcome<AsnBatch> = call { api.createBatch(body) }

    suspend fun listBatches(status: String? = null): AsnOutcome<AsnBatchesResult> = call { api.listBatches(status) }

    suspend fun pendingDocs(customerCode: String? = null, warehouse: String? = null): AsnOutcome<AsnPendingDocsResult> =
        call { api.pendingDocs(customerCode, warehouse) }

    suspend fun docs(batchNo: String): AsnOutcome<AsnDocsResult> = call { api.docs(batchNo) }

    suspend fun progress(batchNo: String, specKey: String? = null): AsnOutcome<AsnProgressResult> =
        call { api.progress(batchNo, specKey) }

    suspend fun boxLookup(boxNo: String): AsnOutcome<AsnBoxLookupResult> = call { api.boxLookup(boxNo) }

    suspend fun scan(body: AsnScanRequest): AsnOutcome<AsnScanResult> = call { api.scan(body) }

    /** 统一信封解包：code==0 且 data 非空 → Ok；否则 Fail。 */
    private suspend fun <T> call(block: suspend () -> AsnEnvelope<T>): AsnOutcome<T> =
        withContext(Dispatchers.IO) {
            try {
                val resp = block()
                val data = resp.data
                // A code of 0 with null data still falls to Fail, with code 0 and the fallback
                // message.
                if (resp.code == 0 && data != null) {
                    AsnOutcome.Ok(data)
                } else {
                    AsnOutcome.Fail(
                        code = resp.code,
                        message = resp.message ?: "中转返回异常（${resp.code}）"
                    )
                }
            } catch (e: HttpException) {
                // This catch must come before the generic Exception catch, because HttpException
                // would otherwise be swallowed as UNREACHABLE and lose its HTTP code.
                httpFail(e)
            } catch (e: Exception) {
                AsnOutcome.Fail(
                    code = AsnCode.UNREACHABLE,
                    message = "中转不可达：${e.message ?: e.javaClass.simpleName}"
                )
            }
        }

    /** 尽量从 HTTP 错误体解出信封 {code,message}；解不出则按 HTTP 码给友好提示。 */
    private fun httpFail(e: HttpException): AsnOutcome.Fail {
        val http = e.code()
        // If the body is a JSON object without a code field, the HTTP status is used as the code:
        // {"message":"x"} at 400 gives Fail(400, "x", http=400).
        val parsed = runCatching {
            val raw = e.response()?.errorBody()?.string().orEmpty()
            val o = JsonParser.parseString(raw).asJsonObject
            AsnOutcome.Fail(
                code = o.get("code")?.asInt ?: http,
                message = o.get("message")?.asString ?: "中转错误（HTTP $http）",
                http = http
            )
        }.getOrNull()
        // A body that does not parse, such as an HTML 502 page, gives Fail(UNREACHABLE,
        // "中转不可达（HTTP 502）", http=502).
        return parsed ?: AsnOutcome.Fail(
            code = AsnCode.UNREACHABLE,
            message = "中转不可达（HTTP $http）",
            http = http
        )
    }
}

/**
 * 参数错误的 PDA 侧文案兜底。
 * http==401 →「未配对中转，请重新配对 PDA」；
 * 否则用 message（非空白）；message 空白 → 「参数错误（${from}）」。
 */
fun asnParamMessage(fail: AsnOutcome.Fail, from: String): String = when {
    // The 401 check runs first, so it overrides any message from the relay.
    fail.http == 401 -> ASN_MSG_UNPAIRED
    fail.message.isNotBlank() -> fail.message
    else -> "参数错误（${from}）"
}
