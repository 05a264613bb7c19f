package com.talbelix.tjpz.ui

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.talbelix.tjpz.TjpzApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AsnSortTest {
    private val stub = StubRule { pairAndBind() }
    private val ui = mainRule()

    @get:Rule
    val rules: RuleChain = chain(stub, ui)

    private val db get() = (stub.env.ctx as TjpzApp).database()
    private fun asnPackages() = runBlocking { db.packageDao().allByDocType("asn") }

    /** The batch's own title: the echo of 「批次 … 已创建」 shows the number before the batch is open. */
    private fun awaitBatch(batchNo: String) = ui.await { ui.onAllNodesWithText("批次 $batchNo").fetchSemanticsNodes().isNotEmpty() }

    /** Home → 入库单分拣, then a new batch of [customer] from one scanned box. */
    private fun openBatchByBox(customer: String, box: String, batchNo: String) {
        ui.click("确认进入系统")
        ui.click("入库单分拣")
        ui.waitForText("暂无批次")
        ui.click("＋ 新建批次")
        ui.click(customer)
        ui.scanInto("或扫该客户任一箱唛建批", box)
        awaitBatch(batchNo)
    }

    @Test
    fun batchesAreListedAndCreatedFromPickedDocumentsOrAScannedBox() {
        ui.click("确认进入系统")
        ui.click("入库单分拣")
        ui.waitForText("暂无批次")
        ui.click("＋ 新建批次")
        ui.click("A5600")
        ui.waitForText("已选 0/2")
        ui.click("按所选入库单建批")
        ui.awaitToast("请至少勾选一个入库单")
        ui.click("全选 / 全不选")
        ui.click("按所选入库单建批")
        awaitBatch("B0001")
        ui.waitForText("入库单 ASN-1002 · 已上架 0/1")
        ui.click("批次列表")
        ui.waitForText("客户 A5600 · 2 个入库单")
        ui.waitForText("ASN-1001 · ASN-1002")

        ui.click("＋ 新建批次")
        ui.click("NY01729")
        ui.scanInto("或扫该客户任一箱唛建批", "RVNY01729-241203-0003-1")
        awaitBatch("B0002")
        ui.waitForText("入库单 ASN-2001 · 已上架 0/1")
        // opened again from the list, so the list that the next step waits to see reloaded holds it
        ui.click("批次列表")
        ui.click("客户 NY01729")
        awaitBatch("B0002")

        // a batch gone at the relay sends the user back to the list; in the next batch an ordinary notice does not
        stub.env.stub.batches.removeIf { it.get("batchNo").asString == "B0002" }
        ui.scanInto("箱唛RV…", "RVNY01729-241203-0003-1")
        ui.awaitToast("批次无效，请重新建批")
        ui.await { !ui.hasText("客户 NY01729") }
        ui.click("客户 A5600 · 2 个入库单")
        awaitBatch("B0001")
        ui.scanInto("箱唛RV…", "FD-A5600-241201-0001")
        ui.awaitToast("是 FBA 装箱号")
        ui.waitForIdle()
        ui.onNodeWithText("批次 B0001").assertExists()
    }

    @Test
    fun aBoxIsSortedCommittedAndQueuedAndWrongLabelsAreRefused() {
        openBatchByBox("A5600", "RVA5600-241201-0001-2", "B0001")
        ui.scanInto("箱唛RV…", "FD-A5600-241201-0001")
        ui.awaitToast("是 FBA 装箱号")
        val box = "RVA5600-241201-0001-2"
        ui.scanInto("箱唛RV…", box)
        ui.waitForText("库位（该规格首次上架，须扫）")
        ui.waitForText("X00SKU0003")
        ui.onNodeWithText("完 成").performClick()
        ui.awaitToast("该规格首次上架，请先扫库位")
        ui.scanInto("库位（该规格首次上架，须扫）", "b-05-01")
        ui.waitForText("库位（已定 B-05-01）")
        ui.onNodeWithText("完 成").performClick()
        ui.waitForText("入库单 ASN-1001 · 已上架 1/2")
        ui.waitForText("进度 1/2")
        assertEquals("committed" to "B-05-01", stub.env.stub.boxState(box).let { it.first to it.third })
        val pkg = asnPackages().single()
        assertEquals(box, pkg.boxNo)
        assertEquals("B-05-01", pkg.locationCode)
        assertTrue(pkg.status != "DRAFT")
    }

    @Test
    fun boxesAreRevertedReleasedAndLeavingReleasesTheHeldOnes() {
        openBatchByBox("A5600", "RVA5600-241201-0001-1", "B0001")
        val first = "RVA5600-241201-0001-1"
        val second = "RVA5600-241201-0001-2"
        // the recommended location is taken, so the box commits at once; 撤销 on its row takes it back
        ui.scanInto("箱唛RV…", first)
        ui.waitForText("库位（已定 A-01-01）")
        ui.onNodeWithText("完 成").performClick()
        ui.waitForText("撤销")
        ui.click("撤销")
        ui.awaitToast("已撤销提交并减数（原序号 1）")
        assertEquals("none", stub.env.stub.boxState(first).first)
        // 删除上一条 releases the current box
        ui.scanInto("箱唛RV…", second)
        ui.waitForText("X00SKU0003")
        ui.onNodeWithText("删除上一条").performClick()
        ui.awaitToast("已释放占位")
        assertEquals("none", stub.env.stub.boxState(second).first)
        // leaving the batch with a held box asks first, then releases it and drops its local draft
        ui.scanInto("箱唛RV…", second)
        ui.waitForText("X00SKU0003")
        ui.click("批次列表")
        ui.click("确认离开")
        ui.waitForText("客户 A5600 · 1 个入库单")
        assertEquals("none", stub.env.stub.boxState(second).first)
        ui.await { runBlocking { db.packageDao().draftsByDocType("asn") }.isEmpty() }
        // a batch opened from the list sorts for the batch's customer
        ui.click("客户 A5600 · 1 个入库单")
        awaitBatch("B0001")
        ui.scanInto("箱唛RV…", second)
        ui.await { runBlocking { db.packageDao().findUnsyncedByBox("asn", second) }?.customerCode == "A5600" }
    }
}
