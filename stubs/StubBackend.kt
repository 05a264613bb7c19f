/*
 * STAND-IN, not the real product: one small in-memory replacement of the backend server and of the LAN relay
 * that the app talks to, written from the app's own callers. It keeps real state (devices, tokens, relay keys,
 * aliases, uploads, ASN boxes) seeded from stubs/seed.json, and answers in compact JSON ("ok":true), as the app
 * matches that text. Tests start it on loopback ports; `main` starts it by hand (see README).
 */
package com.talbelix.tjpz.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

class StubBackend(serverPort: Int = 0, relayPort: Int = 0, seed: File = File("stubs/seed.json")) : Closeable {
    private val gson = Gson()
    private val data = JsonParser.parseString(seed.readText()).asJsonObject
    private val warehouse = data.get("warehouse").asString

    // ---- server state ----
    private val customers = data.getAsJsonArray("customers")
    private val rules = data.getAsJsonArray("rules")
    /** Alias changes in seq order; a tombstone is a row with deleted = 1. */
    val aliases: MutableList<JsonObject> = data.getAsJsonArray("aliases").map { it.asJsonObject }.toMutableList()
    /** deviceId → bound username. */
    val boundDevices = mutableMapOf<String, String>()
    /** token → deviceId. */
    val tokens = mutableMapOf<String, String>()
    /** Packages the warehouse has processed, by client_uuid: the PDA may no longer delete them. */
    val processed = mutableSetOf<String>()

    // ---- relay state ----
    /** relay key → deviceId; key code (for device-login) → deviceId. */
    val relayKeys = mutableMapOf<String, String>()
    private val keyCodes = mutableMapOf<String, String>()
    /** Uploaded packages by client_uuid, each the last `items[]` entry of sync/batch plus its batch fields. */
    val packages = linkedMapOf<String, JsonObject>()
    /** Uploaded files: media client_uuid → bytes. */
    val files = mutableMapOf<String, ByteArray>()
    val acked = mutableSetOf<String>()
    val healthReports = mutableListOf<JsonObject>()
    /** device-auto-login answers 503 while this is set, as a server that is up but failing. */
    @Volatile var autoLoginDown = false
    /** A sync/batch refused while this is set, as a relay that can't write answers. */
    @Volatile var refuseUploads = false

    private class Box(val doc: JsonObject, val row: JsonObject) {
        val boxNo: String = row.get("boxNo").asString
        var state = "none"
        var heldBy: String? = null
        var location: String? = null
        var realSeq: Int? = null
        val skuLocations = mutableMapOf<String, String>()
        var actualItems: JsonElement? = null
    }
    private val docs = data.getAsJsonArray("asnDocs").map { it.asJsonObject }
    private val boxes = docs.flatMap { d -> d.getAsJsonArray("boxes").map { Box(d, it.asJsonObject) } }.associateBy { it.boxNo }
    val batches = mutableListOf<JsonObject>()
    /** Every /asn/scan body received, in order. */
    val scans = mutableListOf<JsonObject>()
    private val scanResults = mutableMapOf<String, JsonObject>()
    private var realSeq = 0

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", serverPort), 0)
    private var relay: HttpServer = newRelay(relayPort)
    private val relayPortFixed = relay.address.port

    val serverBase get() = "http://127.0.0.1:${server.address.port}"
    val relayBase get() = "http://127.0.0.1:$relayPortFixed"

    init {
        server.createContext("/") { ex -> handle(ex) { serverRoute(ex) } }
        server.start()
    }

    private fun newRelay(port: Int) = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { ex -> handle(ex) { relayRoute(ex) } }
        start()
    }

    /** Takes the relay off the network (connections are refused) until [startRelay]. */
    fun stopRelay() = relay.stop(0)
    fun startRelay() { relay = newRelay(relayPortFixed) }
    fun stopServer() = server.stop(0)

    override fun close() { relay.stop(0); server.stop(0) }

    /** Everything the app can see of a box, for tests. */
    fun boxState(boxNo: String): Triple<String, String?, String?> =
        boxes.getValue(boxNo).let { Triple(it.state, it.heldBy, it.location) }

    // ======================== plumbing ========================

    private class Reply(val status: Int, val body: JsonElement)

    private fun ok(body: JsonElement) = Reply(200, body)
    private fun obj(vararg pairs: Pair<String, Any?>): JsonObject = gson.toJsonTree(mapOf(*pairs)).asJsonObject
    private fun env(data: Any?, code: Int = 0, message: String = "ok") =
        ok(obj("code" to code, "message" to message).apply { add("data", gson.toJsonTree(data)) })

    private fun handle(ex: HttpExchange, route: () -> Reply) {
        val reply = synchronized(this) {
            runCatching(route).getOrElse { Reply(500, obj("code" to 50000, "message" to (it.message ?: "error"))) }
        }
        val bytes = gson.toJson(reply.body).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(reply.status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun HttpExchange.query(): Map<String, String> = requestURI.rawQuery.orEmpty().split('&')
        .filter { '=' in it }.associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun HttpExchange.json(): JsonObject =
        requestBody.readBytes().decodeToString().let { if (it.isBlank()) JsonObject() else JsonParser.parseString(it).asJsonObject }

    private fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

    private fun route(ex: HttpExchange) = ex.requestMethod + " " + ex.requestURI.path

    // ======================== backend server ========================

    private fun serverRoute(ex: HttpExchange): Reply {
        val r = route(ex)
        when {
            r == "POST /sync/pda-provision" -> {
                val id = ex.json().str("deviceId").orEmpty()
                if (id.isBlank()) return Reply(400, obj("ok" to false, "message" to "deviceId 缺失"))
                return ok(obj("ok" to true, "relayBase" to relayBase, "relayName" to "stub relay", "warehouse" to warehouse))
            }
            r == "POST /api/auth/device-provision" ->
                return env(obj("relayBase" to relayBase, "relayName" to "stub relay", "warehouse" to warehouse))
            r == "POST /api/auth/device-login" -> {
                val b = ex.json()
                val device = keyCodes[b.str("key")?.trim()]
                if (device == null || device != b.str("deviceId")) return env(null, 40101, "作业密钥无效")
                boundDevices[device] = "pda-" + device.take(8)
                return login(device)
            }
            r == "POST /api/auth/device-auto-login" -> {
                if (autoLoginDown) return Reply(503, obj("code" to 50300, "message" to "服务繁忙"))
                val device = ex.json().str("deviceId").orEmpty()
                if (device !in boundDevices) return env(null, 40102, "设备未绑定")
                return login(device)
            }
            r == "POST /api/auth/login" -> return env(null, 40103, "账号登录已停用，请用设备配对")
            r == "GET /api/health" -> return env(null)
        }
        val device = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
        if (device == null || device !in boundDevices) return Reply(401, obj("code" to 40100, "message" to "登录已失效"))
        val path = ex.requestURI.path
        return when {
            r == "GET /api/customers/codes" -> env(customers)
            r == "GET /api/alerts/rules/pda" -> env(rules)
            r == "GET /api/customers/aliases/changes" -> env(aliasPage(ex))
            r.startsWith("GET /api/packages/by-tracking/") -> {
                val no = path.substringAfterLast('/')
                val hit = packages.entries.filter { it.value.getAsJsonObject("package")?.str("tracking_no") == no }
                env(obj("exists" to hit.isNotEmpty(), "processed" to hit.any { it.key in processed }))
            }
            r.startsWith("POST /api/packages/") && path.endsWith("/delete-from-pda") -> {
                val id = path.removePrefix("/api/packages/").removeSuffix("/delete-from-pda")
                when {
                    id !in packages -> env(obj("deleted" to false, "reason" to "not_uploaded"))
                    id in processed -> env(obj("deleted" to false, "reason" to "processed", "message" to "该包裹已处理，已站内通知客服"))
                    else -> { packages.remove(id); env(obj("deleted" to true)) }
                }
            }
            else -> Reply(404, obj("code" to 40400, "message" to "no route $r"))
        }
    }

    private fun login(device: String): Reply {
        val token = UUID.randomUUID().toString()
        tokens[token] = device
        val user = boundDevices.getValue(device)
        return env(obj("token" to token, "user" to obj("id" to device, "username" to user, "name" to "PDA $user", "role" to "pda", "type" to "device"),
            "relays" to listOf(obj("id" to "r1", "name" to "stub relay", "base" to relayBase))))
    }

    /** Alias changes after `since`, at most `limit`, in seq order. */
    private fun aliasPage(ex: HttpExchange): JsonObject {
        val q = ex.query()
        val since = q["since"]?.toLongOrNull() ?: 0
        val after = aliases.filter { it.get("seq").asLong > since }.sortedBy { it.get("seq").asLong }
        val page = after.take(q["limit"]?.toIntOrNull() ?: 200)
        return obj("ok" to true, "nextCursor" to (page.lastOrNull()?.str("seq") ?: since.toString()), "hasMore" to (after.size > page.size))
            .apply { add("docs", gson.toJsonTree(page)) }
    }

    // ======================== LAN relay ========================

    private fun relayRoute(ex: HttpExchange): Reply {
        val r = route(ex)
        when (r) {
            "GET /api/v1/ping" -> return ok(obj("ok" to true))
            "POST /sync/handshake" -> {
                val device = ex.json().str("deviceId").orEmpty()
                if (device.isBlank()) return Reply(400, obj("ok" to false, "message" to "deviceId 缺失"))
                val key = UUID.randomUUID().toString().replace("-", "")
                val code = "K" + key.take(8).uppercase()
                relayKeys[key] = device; keyCodes[code] = device
                val user = "pda-" + device.take(8)
                return ok(obj("ok" to true, "paired" to true, "reported" to true, "credentials" to true, "base" to relayBase,
                    "warehouse" to warehouse, "relayKey" to key, "keyCode" to code, "username" to user, "message" to "",
                    "device" to obj("username" to user, "keyCode" to code)))
            }
        }
        val device = relayKeys[ex.requestHeaders.getFirst("X-Relay-Key")]
            ?: return Reply(401, obj("ok" to false, "code" to 40000, "message" to "unpaired"))
        val q = ex.query()
        return when (r) {
            "GET /sync/pair-check" -> ok(obj("ok" to true, "base" to relayBase))
            "POST /sync/ping" -> ok(obj("ok" to true, "uploadOk" to !refuseUploads))
            "GET /sync/aliases" -> ok(aliasPage(ex))
            "POST /sync/batch" -> {
                if (refuseUploads) return Reply(503, obj("ok" to false, "message" to "中转落盘失败"))
                val b = ex.json()
                for (item in b.getAsJsonArray("items")) {
                    val it = item.asJsonObject
                    for (k in listOf("device_name", "customer_code", "code_alias")) it.add(k, b.get(k))
                    packages[it.str("client_uuid")!!] = it
                }
                ok(obj("ok" to true))
            }
            "POST /sync/file" -> {
                val parts = multipart(ex)
                val uuid = parts["client_uuid"]?.decodeToString()?.trim()
                val file = parts.entries.firstOrNull { it.key != "client_uuid" }?.value
                if (uuid.isNullOrBlank() || file == null) return Reply(400, obj("ok" to false, "message" to "缺少文件"))
                files[uuid] = file
                ok(obj("ok" to true))
            }
            "POST /sync/ack" -> {
                val done = q["uuids"].orEmpty().split(',').filter { id ->
                    val p = packages[id] ?: return@filter false
                    p.getAsJsonArray("media").all { it.asJsonObject.str("client_uuid") in files }
                }
                acked += done
                ok(obj("ok" to true, "acked" to done))
            }
            "POST /sync/health" -> { healthReports += ex.json(); ok(obj("ok" to true)) }
            "GET /asn/batches" -> env(obj("batches" to batches.filter { q["status"] == null || it.str("status") == q["status"] }))
            "GET /asn/pending-docs" -> env(obj("docs" to docs.filter {
                (q["customerCode"] == null || it.str("customerCode") == q["customerCode"]) &&
                    boxesOf(it).any { b -> b.state != "committed" }
            }.map { obj("docNo" to it.str("docNo"), "customerCode" to it.str("customerCode"), "warehouse" to warehouse,
                "wmsStatus" to it.str("wmsStatus"), "boxCount" to it.getAsJsonArray("boxes").size()) }))
            "POST /asn/batch" -> createBatch(ex.json(), device)
            "GET /asn/docs" -> {
                val batch = batches.firstOrNull { it.str("batchNo") == q["batchNo"] } ?: return env(null, 40401, "批次不存在")
                env(obj("batchNo" to batch.str("batchNo"), "customerCode" to batch.str("customerCode"), "status" to batch.str("status"),
                    "docs" to batchDocs(batch).map { d ->
                        obj("docNo" to d.str("docNo"), "customerCode" to d.str("customerCode"), "wmsStatus" to d.str("wmsStatus"),
                            "totalPackages" to boxesOf(d).size, "boxes" to boxesOf(d).map { boxRow(it) })
                    }))
            }
            "GET /asn/progress" -> {
                val batch = batches.firstOrNull { it.str("batchNo") == q["batchNo"] } ?: return env(null, 40401, "批次不存在")
                env(obj("batchNo" to batch.str("batchNo"), "specs" to batchDocs(batch).filter { q["specKey"] == null || it.str("docNo") == q["specKey"] }
                    .map { progress(it) }))
            }
            "GET /asn/box" -> {
                val b = boxes[q["boxNo"]?.uppercase()] ?: return env(null, 40400, "箱唛未同步")
                env(obj("boxNo" to b.boxNo, "docNo" to b.doc.str("docNo"), "customerCode" to b.doc.str("customerCode"),
                    "wmsStatus" to b.doc.str("wmsStatus"), "items" to items(b), "scanState" to b.state, "locationCode" to b.location))
            }
            "POST /asn/scan" -> scan(ex.json())
            else -> Reply(404, obj("ok" to false, "code" to 40400, "message" to "no route $r"))
        }
    }

    private fun boxesOf(doc: JsonObject) = boxes.values.filter { it.doc === doc }
    private fun batchDocs(batch: JsonObject) = batch.getAsJsonArray("docNos").map { n -> docs.first { it.str("docNo") == n.asString } }
    private fun items(b: Box) = b.row.getAsJsonArray("items").map { it.asJsonObject.deepCopy().apply {
        val sku = str("sku")!!
        (b.skuLocations[sku] ?: b.location)?.let { addProperty("locationCode", it) }
    } }
    private fun boxRow(b: Box) = obj("boxNo" to b.boxNo, "scanState" to b.state, "realSeq" to b.realSeq, "locationCode" to b.location,
        "heldBy" to b.heldBy, "items" to items(b))
    private fun progress(doc: JsonObject): JsonObject {
        val bs = boxesOf(doc)
        val committed = bs.count { it.state == "committed" }
        return obj("specKey" to doc.str("docNo"), "total" to bs.size, "committed" to committed, "held" to bs.count { it.state == "draft" },
            "display" to committed)
    }

    private fun createBatch(b: JsonObject, device: String): Reply {
        val customer = b.str("customerCode").orEmpty()
        val docNos = b.getAsJsonArray("docNos")?.map { it.asString }.orEmpty().toMutableList()
        b.str("boxNo")?.let { no ->
            val box = boxes[no.uppercase()] ?: return env(null, 40400, "箱唛未同步")
            if (box.doc.str("customerCode") != customer) return env(null, 40900, "箱不属于该客户")
            docNos += box.doc.str("docNo")!!
        }
        if (customer.isBlank() || docNos.isEmpty()) return env(null, 40000, "请选择客户与入库单")
        for (n in docNos) {
            val d = docs.firstOrNull { it.str("docNo") == n } ?: return env(null, 40000, "入库单 $n 不存在")
            if (d.str("customerCode") != customer) return env(null, 40900, "入库单 $n 不属于客户 $customer")
        }
        val batch = obj("batchNo" to "B%04d".format(batches.size + 1), "customerCode" to customer, "seq" to batches.size + 1,
            "docNos" to docNos.distinct(), "status" to "open", "createdAt" to System.currentTimeMillis(),
            "deviceName" to (b.str("deviceName") ?: device))
        batches += batch
        return env(batch)
    }

    /** POST /asn/scan: box, location, commit and revert on one box; idempotent on clientUuid. */
    private fun scan(b: JsonObject): Reply {
        scans += b
        val uuid = b.str("clientUuid").orEmpty()
        scanResults[uuid]?.let { return env(it.deepCopy().apply { addProperty("alreadyScanned", true) }) }
        val device = b.str("deviceName").orEmpty()
        val type = b.str("type").orEmpty()
        if (uuid.isBlank() || device.isBlank() || type.isBlank()) return env(null, 40000, "clientUuid/deviceName/type 必填")
        val box = boxes[b.str("boxNo").orEmpty().uppercase()] ?: return env(null, 40400, "箱唛未同步")
        b.str("batchNo")?.let { no ->
            val batch = batches.firstOrNull { it.str("batchNo") == no } ?: return env(null, 40401, "批次不存在")
            if (batch.str("customerCode") != box.doc.str("customerCode")) return env(null, 40900, "箱不属于本批次客户")
            if (batch.getAsJsonArray("docNos").none { it.asString == box.doc.str("docNo") }) return env(null, 40901, "箱不在本批次入库单范围")
        }
        val heldByOther = box.state == "draft" && box.heldBy != device
        val res = obj("clientUuid" to uuid, "mode" to type, "batchNo" to b.str("batchNo"), "boxNo" to box.boxNo)
        when (type) {
            "box" -> {
                if (heldByOther) return env(null, 40905, "该箱已被 ${box.heldBy} 占用")
                if (box.state == "none") { box.state = "draft"; box.heldBy = device }
                val rec = box.row.str("recommendedLocation")
                res.add("items", gson.toJsonTree(items(box)))
                for ((k, v) in listOf("docNo" to box.doc.str("docNo"), "customerCode" to box.doc.str("customerCode"),
                    "wmsStatus" to box.doc.str("wmsStatus"), "boxState" to box.state, "heldBy" to box.heldBy,
                    "recommendedLocation" to rec, "locationCode" to box.location)) res.addProperty(k, v)
                res.addProperty("needLocation", rec == null)
            }
            "location" -> {
                if (box.state != "draft" || heldByOther) return env(null, 40902, "请先扫箱唛")
                val loc = b.str("locationCode")?.uppercase() ?: return env(null, 40000, "库位必填")
                val sku = b.str("sku")
                if (sku != null) box.skuLocations[sku] = loc else box.location = loc
                res.addProperty("locationCode", loc)
                sku?.let { res.addProperty("sku", it) }
            }
            "commit" -> {
                if (box.state != "draft" || heldByOther) return env(null, 40903, "请先扫箱唛再提交")
                b.str("locationCode")?.let { box.location = it.uppercase() }
                box.actualItems = b.get("actualItems")
                box.state = "committed"; box.realSeq = ++realSeq
                res.addProperty("realSeq", box.realSeq)
                res.addProperty("committedAt", System.currentTimeMillis())
                res.add("applied", gson.toJsonTree(items(box)))
            }
            "revert" -> {
                if (box.state == "none") return env(null, 40904, "该箱无记录")
                if (heldByOther) return env(null, 40905, "该箱已被 ${box.heldBy} 占用")
                res.addProperty("prevState", box.state)
                res.addProperty("prevRealSeq", box.realSeq)
                box.state = "none"; box.heldBy = null; box.location = null; box.realSeq = null
                box.skuLocations.clear(); box.actualItems = null
            }
            else -> return env(null, 40000, "未知操作 $type")
        }
        res.add("progress", progress(box.doc))
        scanResults[uuid] = res
        return env(res)
    }

    /** A small multipart/form-data reader: part name → bytes. */
    private fun multipart(ex: HttpExchange): Map<String, ByteArray> {
        val boundary = ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary=").trim('"')
        val body = ex.requestBody.readBytes()
        val text = String(body, Charsets.ISO_8859_1)
        val parts = mutableMapOf<String, ByteArray>()
        for (chunk in text.split("--$boundary").drop(1)) {
            if (chunk.startsWith("--")) break
            val headerEnd = chunk.indexOf("\r\n\r\n")
            if (headerEnd < 0) continue
            val name = Regex("name=\"([^\"]*)\"").find(chunk.substring(0, headerEnd))?.groupValues?.get(1) ?: continue
            parts[name] = chunk.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
        return parts
    }

    companion object {
        /** By hand: `StubBackend <serverPort> <relayPort> [seed.json]`; 0 takes any free port. */
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = StubBackend(args.getOrNull(0)?.toInt() ?: 0, args.getOrNull(1)?.toInt() ?: 0,
                File(args.getOrNull(2) ?: "stubs/seed.json"))
            println("stub server ${stub.serverBase}")
            println("stub relay  ${stub.relayBase}")
            Thread.currentThread().join()
        }
    }
}
