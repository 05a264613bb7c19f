/*
 * Exercises the returns registration screen against the stub. Setup binds the device and runs
 * refreshAll, so both finish before the screen opens. current() reads the newest draft from Room,
 * and the tests wait on it after each scan. Uploads are checked in the stub's packages map, keyed
 * by local package id. The tests cover several flows: registering, camera scan and photo,
 * completion and upload, and reopening in repeat mode and cancelling. They also cover the leave
 * prompt that deletes a draft, and the records list's sync and server-side delete.
 */
package com.talbelix.tjpz.ui

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.talbelix.tjpz.TjpzApp
import com.talbelix.tjpz.data.local.LocalPackageEntity
import com.talbelix.tjpz.ui.camera.CameraActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RegisterTest {
    private val stub = StubRule {
        pairAndBind()
        // runBlocking holds setup until the refresh ends, so the alias search below finds its
        // match without waiting on a sync.
        runBlocking { (ctx as TjpzApp).cacheRepository().refreshAll() }
    }
    private val ui = mainRule()

    @get:Rule
    val rules: RuleChain = chain(stub, ui)

    private val app get() = stub.env.ctx as TjpzApp
    private val db get() = app.database()

    private fun openRegister() {
        ui.waitForText("确认进入系统")
        ui.onNodeWithText("确认进入系统").performClick()
        ui.waitForText("退件流程")
        ui.onNodeWithText("退件流程").performClick()
        ui.waitForText("未扫快递单号")
        // The screen counts as open only once a draft row exists; the first test reads that row
        // with current()!!.
        ui.await { current() != null }
    }

    /** Replaces a field's text and presses Done, as a scanner in keyboard-wedge mode does (the field selects all on focus). */
    private fun scanInto(label: String, text: String, echo: String? = null) {
        ui.scanInto(label, text)
        // the next scan waits for this one's answer, as the operator waits for the beep
        if (echo != null) ui.waitForText(echo)
    }

    /**
     * Gives null when latestDraft finds no row, which the awaits use as "not yet".
     */
    private fun current(): LocalPackageEntity? = runBlocking { db.packageDao().latestDraft() }

    /**
     * After upload, the first test expects exactly one refund row with this tracking number.
     */
    private fun refundRows(tracking: String) = runBlocking { db.packageDao().refundOnly().filter { it.trackingNo == tracking } }

    @Test
    fun aReturnsBoxIsRegisteredCompletedUploadedAndReopenedInRepeatMode() {
        openRegister()
        // a blank draft is open
        val draft = current()!!
        assertNull(draft.trackingNo)

        ui.onNodeWithText("客户代码 / 别名").performTextInput("acme")
        ui.await { ui.onAllNodesWithText("(ACME-EAST)").fetchSemanticsNodes().isNotEmpty() }
        // The first node showing A5600 is taken, as more than one can match.
        ui.onAllNodesWithText("A5600")[0].performClick()
        ui.await { current()?.customerCode == "A5600" }

        scanInto("快递单号", "1Z123")
        // "1Z123" has 5 characters. It draws the length warning, and the draft keeps a null
        // tracking number.
        ui.waitForText("单号长度异常（5 位）")
        assertNull(current()?.trackingNo)

        scanInto("快递单号", "1Z999AA10123456784", "新包裹: 1Z999AA10123456784")
        ui.await { current()?.trackingNo == "1Z999AA10123456784" }
        // The lower-case location is stored upper-cased, as R-01-02.
        scanInto("库位号", "r-01-02", "库位: R-01-02")
        ui.await { current()?.locationCode == "R-01-02" }
        scanInto("SKU", "X00SKU0001", "SKU: X00SKU0001 @ R-01-02")
        scanInto("SKU", "X00SKU0002", "SKU: X00SKU0002 @ R-01-02")
        // Two different SKUs give two item rows.
        ui.await { runBlocking { db.itemDao().byPackage(current()!!.id).size } == 2 }

        // the camera: a scanned code goes to the SKU field, a photo joins the box
        val activity = ui.activity
        ui.onNodeWithText("SKU").performClick()
        // The SKU field is tapped first, so the camera result goes to it. Scanning X00SKU0002
        // again lifts the total from 1 + 1 = 2 to 3 while keeping 2 rows.
        ui.onAllNodesWithContentDescription("扫码")[3].performClick()
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CameraActivity::class.java.name, scan.intent.component?.className)
        assertEquals("scan", scan.intent.getStringExtra("mode"))
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("result_text", "X00SKU0002"))
        ui.await { runBlocking { db.itemDao().byPackage(current()!!.id).sumOf { it.qty } } == 3 }
        // The file must exist under filesDir/media before receiveCapture reports its path and its
        // 3-byte length.
        val photo = File(app.filesDir, "media/IMG_1.jpg").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
        val pkgId = current()!!.id
        receiveCapture(photo)
        ui.await { runBlocking { db.mediaDao().byPackage(pkgId).size } == 1 }

        ui.onNodeWithText("完 成").performClick()
        ui.await { stub.env.stub.packages.containsKey(pkgId) }
        // Beyond reaching the stub, the local row must turn SYNCED.
        ui.await { refundRows("1Z999AA10123456784").single().status == "SYNCED" }
        val sent = stub.env.stub.packages.getValue(pkgId)
        assertEquals("A5600", sent.get("customer_code").asString)
        // Two item lines are sent, although the quantities add up to 3.
        assertEquals(2, sent.getAsJsonArray("package_items").size())

        // the same number again: the box comes back in repeat mode; cancel puts it back as it was
        scanInto("快递单号", "1Z999AA10123456784")
        ui.waitForText("重复箱号！已带出数据")
        // Scanning a synced number again reopens that box with syncMode "replace". Cancelling
        // restores null and keeps its SYNCED status.
        assertEquals("replace", runBlocking { db.packageDao().getById(pkgId) }?.syncMode)
        ui.onNodeWithText("取消修改").performClick()
        ui.waitForText("已取消，回到空白操作页")
        ui.await { runBlocking { db.packageDao().getById(pkgId) }?.syncMode == null }
        assertEquals("SYNCED", runBlocking { db.packageDao().getById(pkgId) }!!.status)
        // the repeat ends with that box: a new number opens a new box
        scanInto("快递单号", "1Z999AA10000000003", "新包裹: 1Z999AA10000000003")
        // A new number leaves repeat mode, so no "重复箱" label remains.
        assertTrue(ui.onAllNodesWithText("重复箱").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun leavingWithADraftAsksFirstThenDeletesIt() {
        openRegister()
        scanInto("快递单号", "1Z999AA10000000001", "新包裹: 1Z999AA10000000001")
        ui.await { current()?.trackingNo == "1Z999AA10000000001" }
        val draftId = current()!!.id
        ui.onNodeWithContentDescription("返回").performClick()
        ui.waitForText("离开当前页将删除未完成的草稿数据（含已拍照片）")
        ui.onNodeWithText("继续操作").performClick()
        // Choosing to continue keeps the same draft. Only the confirmed leave below deletes its
        // row.
        assertEquals(draftId, current()?.id)
        ui.onNodeWithContentDescription("返回").performClick()
        ui.waitForText("确认离开")
        ui.onNodeWithText("确认离开").performClick()
        ui.waitForText("业务模块")
        ui.await { runBlocking { db.packageDao().getById(draftId) } == null }
    }

    @Test
    fun recordsListTheBoxSyncItAndDeleteThroughTheServer() {
        openRegister()
        scanInto("快递单号", "1Z999AA10000000002", "新包裹: 1Z999AA10000000002")
        scanInto("库位号", "R-09", "库位: R-09")
        ui.await { current()?.locationCode == "R-09" }
        val pkgId = current()!!.id
        ui.onNodeWithText("完 成").performClick()
        // the next draft opens carrying the location; leaving it for the records asks first
        ui.await { current()?.let { it.id != pkgId && it.locationCode == "R-09" } == true }
        ui.waitForText("未扫快递单号")
        ui.onNodeWithContentDescription("记录").performClick()
        ui.waitForText("确认离开")
        ui.onNodeWithText("确认离开").performClick()
        ui.waitForText("退件记录")
        ui.waitForText("1Z999AA10000000002")
        // sync now from the row's menu
        ui.click("1Z999AA10000000002")
        ui.click("立即同步")
        ui.await(15_000) { runBlocking { db.packageDao().getById(pkgId) }?.status == "SYNCED" }
        assertTrue(stub.env.stub.packages.containsKey(pkgId))
        // the list reloads 3 s after the trigger, which a slow sync may outlast
        ui.click("刷新")
        ui.waitForText("已同步")
        // a synced box is deleted at the server, then here
        ui.click("1Z999AA10000000002")
        // The box is uploaded and not in the stub's processed set, so delete-from-pda removes it
        // there. The local row is then expected to go, with the toast "已删除".
        ui.click("删除")
        ui.await { runBlocking { db.packageDao().getById(pkgId) } == null }
        assertTrue(pkgId !in stub.env.stub.packages)
        assertEquals("已删除", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }

    private fun receiveCapture(photo: File) {
        val activity = ui.activity
        ui.onNodeWithContentDescription("拍照").performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        // The photo button launches the camera in "capture" mode. The result reports a PHOTO type,
        // the file path and photo.length() as its size.
        assertEquals("capture", started.intent.getStringExtra("mode"))
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
            Intent().putExtra("result_type", "PHOTO").putExtra("result_path", photo.absolutePath).putExtra("result_size", photo.length()))
    }
}
