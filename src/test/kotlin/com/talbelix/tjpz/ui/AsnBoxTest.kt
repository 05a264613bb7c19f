package com.talbelix.tjpz.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.talbelix.tjpz.TjpzApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AsnBoxTest {
    private val stub = StubRule { pairAndBind() }
    private val ui = mainRule()

    @get:Rule
    val rules: RuleChain = chain(stub, ui)

    private val db get() = (stub.env.ctx as TjpzApp).database()

    /** The records button; a screen still holding a default location asks before leaving. */
    private fun leaveForRecords(box: String) {
        ui.onNodeWithContentDescription("记录").performClick()
        ui.await { ui.hasText("确认离开") || ui.hasText("入库单记录") }
        if (ui.hasText("确认离开")) ui.click("确认离开")
        ui.waitForText(box)
    }

    @Test
    fun aBoxIsScannedPlacedCommittedAndListedInTheRecords() {
        ui.click("确认进入系统")
        ui.click("箱唛流程")
        ui.waitForText("未扫箱唛")
        ui.scanInto("库位（默认不变）", "a-01-01")
        ui.waitForText("库位（当前默认 A-01-01）")

        // an unknown label: the relay answers its business code, and the screen its message
        ui.scanInto("箱唛RV…（支持混合扫）", "RVX001-241201-0001-1")
        ui.waitForText("箱唛未同步，已触发一次下发，请稍后重扫")

        val box = "RVA5600-241201-0001-1"
        ui.scanInto("箱唛RV…（支持混合扫）", box)
        ui.waitForText("入库单 ASN-1001")
        ui.waitForText("X00SKU0001")
        assertEquals("draft", stub.env.stub.boxState(box).first)
        // a row edited: its quantity, and a location of its own
        ui.onNodeWithText("X00SKU0002").performScrollTo().performClick()
        ui.waitForText("箱唛预期数量 4")
        ui.onNodeWithText("上架数量").performTextReplacement("3")
        ui.onNodeWithText("库位（直输/UpperCase）").performTextReplacement("a-09-09")
        ui.click("保存")
        ui.waitForText("与箱唛不一致")
        ui.onNodeWithText("完 成").performClick()
        ui.await { stub.env.stub.boxState(box).first == "committed" }
        // the edited location became the default, and the other row keeps its own
        assertEquals("A-09-09", stub.env.stub.boxState(box).third)
        assertTrue(stub.env.stub.scans.any { it.get("sku")?.asString == "X00SKU0001" && it.get("locationCode").asString == "A-01-01" })
        val commit = stub.env.stub.scans.last { it.get("type").asString == "commit" }
        assertEquals(listOf("X00SKU0001" to 10, "X00SKU0002" to 3), commit.getAsJsonArray("actualItems")
            .map { it.asJsonObject.let { a -> a.get("sku").asString to a.get("qty").asInt } })
        ui.await { runBlocking { db.packageDao().allByDocType("asn") }.any { it.boxNo == box && it.status != "DRAFT" } }
        // between boxes the default location can be changed for the next box
        ui.waitForText("未扫箱唛")
        ui.scanInto("库位（当前默认 A-09-09）", "b-01")
        ui.waitForText("库位（当前默认 B-01）")

        // the business records list the box
        leaveForRecords(box)
        ui.waitForText(box)
        assertTrue(runBlocking { db.packageDao().allByDocType("asn") }.single().docNo == "ASN-1001")
        // with the server down the delete fails: the record stays, and so does the box at the relay
        stub.env.stub.stopServer()
        ui.click(box)
        ui.onNodeWithText("删除").performClick()
        ui.waitForText("只删从未同步到云的本地记录。")
        ui.onNodeWithText("删除").performClick()
        ui.awaitToast("删除失败")
        assertEquals("committed", stub.env.stub.boxState(box).first)
        assertEquals(box, runBlocking { db.packageDao().allByDocType("asn") }.single().boxNo)
    }

    @Test
    fun discardRevertsRetryResendsAndARecordIsDeletedAtRelayAndServer() {
        ui.click("确认进入系统")
        ui.click("箱唛流程")
        ui.scanInto("库位（默认不变）", "B-02")
        ui.waitForText("库位（当前默认 B-02）")
        val box = "RVA5600-241201-0001-2"
        ui.scanInto("箱唛RV…（支持混合扫）", box)
        ui.waitForText("入库单 ASN-1001")
        // 删除上一条: the box is released at the relay
        ui.onNodeWithText("删除上一条").performClick()
        ui.waitForText("未扫箱唛")
        assertEquals("none", stub.env.stub.boxState(box).first)

        // the relay is down: the scan fails, and 重试 resends it once it is back
        stub.env.stub.stopRelay()
        ui.scanInto("箱唛RV…（支持混合扫）", box)
        ui.waitForText("中转不可达")
        stub.env.stub.startRelay()
        ui.click("重试")
        ui.waitForText("入库单 ASN-1001")
        assertEquals("draft", stub.env.stub.boxState(box).first)
        // 删除上一条 also cleared the default location
        ui.scanInto("库位（默认不变）", "B-02")
        ui.waitForText("库位（当前默认 B-02）")
        ui.onNodeWithText("完 成").performClick()
        ui.await { stub.env.stub.boxState(box).first == "committed" }
        ui.await { runBlocking { db.packageDao().allByDocType("asn") }.any { it.boxNo == box && it.status != "DRAFT" } }
        leaveForRecords(box)
        ui.click(box)
        ui.onNodeWithText("删除").performClick()
        ui.waitForText("只删从未同步到云的本地记录。")
        ui.onNodeWithText("删除").performClick()
        ui.await { runBlocking { db.packageDao().allByDocType("asn") }.isEmpty() }
        ui.await { stub.env.stub.boxState(box).first == "none" }
    }

    @Test
    fun aSkuIsAppendedAPhotoAddedAndLeavingReleasesTheBox() {
        ui.click("确认进入系统")
        ui.click("箱唛流程")
        ui.scanInto("库位（默认不变）", "A-01-01")
        ui.waitForText("库位（当前默认 A-01-01）")
        val box = "RVA5600-241202-0002-1"
        ui.scanInto("箱唛RV…（支持混合扫）", box)
        ui.waitForText("X00SKU0004")
        // while the box is open, neither a second label nor another default location is taken
        ui.onNodeWithText("箱唛RV…（支持混合扫）").assertIsNotEnabled()
        ui.onNodeWithText("库位（当前默认 A-01-01）").assertIsNotEnabled()
        // a SKU appended to the box
        ui.scanInto("＋ SKU行（带库位 A-01-01）", "X00EXTRA01")
        ui.waitForText("追加")
        // a photo from the camera
        val activity = ui.activity
        ui.onNodeWithContentDescription("拍照").performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals("capture", started.intent.getStringExtra("mode"))
        val photo = java.io.File(activity.filesDir, "media/IMG_2.jpg").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(9, 9)) }
        shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_OK,
            android.content.Intent().putExtra("result_type", "PHOTO").putExtra("result_path", photo.absolutePath).putExtra("result_size", 2L))
        ui.waitForText("📷 照片")
        assertEquals(1, runBlocking { db.mediaDao().byPackage(db.packageDao().draftsByDocType("asn").single().id) }.size)
        // leaving with the draft asks first, then releases the box and drops the draft
        ui.onNodeWithContentDescription("返回").performClick()
        ui.click("确认离开")
        ui.waitForText("业务模块")
        ui.await { stub.env.stub.boxState(box).first == "none" }
        ui.await { runBlocking { db.packageDao().draftsByDocType("asn") }.isEmpty() }
    }
}
