/*
 * Drives the FBA packing screen through the real activity under Robolectric. The stub backend is
 * paired and bound in the StubRule setup block, and the two rules are joined with chain(stub, ui).
 * Each step types into a labelled field and presses Done, or taps a node, then waits for an echo
 * or a toast. Results are then checked in two places: the local package table (non-draft "fba"
 * rows) and the JSON the relay stub received. Camera and photo returns are simulated by answering
 * the started-for-result intent through shadowOf(activity).
 */
package com.talbelix.tjpz.ui

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.talbelix.tjpz.TjpzApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FbaPackTest {
    /**
     * Every test here begins with the device already paired and bound, so it goes straight from
     * login to the work screens.
     */
    private val stub = StubRule { pairAndBind() }
    private val ui = mainRule()

    @get:Rule
    val rules: RuleChain = chain(stub, ui)

    private val db get() = (stub.env.ctx as TjpzApp).database()
    /**
     * Draft rows are filtered out, so single() and the size checks count only finished boxes, not
     * the one still being edited.
     */
    private fun fbaPackages() = runBlocking { db.packageDao().allByDocType("fba") }.filter { it.status != "DRAFT" }

    /** Home → FBA装箱, with a document number accepted. */
    private fun openWithDocument() {
        ui.click("确认进入系统")
        ui.click("FBA装箱")
        // The number is entered in lower case and echoed as "客户段 A448", so the segment after FD-
        // is taken upper-cased.
        ui.scanInto("FBA 单号（FD-…）", "fd-a448-260911-0001")
        ui.waitForText("客户段 A448")
    }

    private fun addSku(sku: String) {
        ui.scanInto("SKU（同 SKU 再扫 +1）", sku)
        ui.awaitToast("已加入 $sku")
    }

    /**
     * The match is by substring because the card carries more text than the hint. The press lasts
     * 2 100 ms, just past the 2 s the hint asks for.
     */
    private fun longPressBoxCard() =
        ui.onNodeWithText("长按此卡片 2 秒", substring = true).performTouchInput { longClick(durationMillis = 2_100) }

    @Test
    fun aBoxIsPackedCompletedAndReachesTheRelay() {
        ui.click("确认进入系统")
        ui.click("FBA装箱")
        ui.scanInto("FBA 单号（FD-…）", "FD-12")
        // "FD-12" lacks the dash-separated segments, so it is refused with a toast. The valid
        // number is then accepted in the same field.
        ui.awaitToast("FBA 单号格式无效")
        ui.scanInto("FBA 单号（FD-…）", "fd-a448-260911-0001")
        ui.waitForText("客户段 A448")
        ui.scanInto("箱号", "nybo-0004")
        ui.waitForText("NYBO-0004")
        // Input with x separators is echoed as "12-12-10". The same dashed form later reaches the
        // relay as size_in.
        ui.scanInto("尺寸 长-宽-高（in）", "12x12x10")
        ui.awaitToast("尺寸 12-12-10 in")
        ui.scanInto("重量（Lbs）", "12.5")
        ui.awaitToast("重量 12.50 Lbs")
        addSku("X00SKU0001")
        // Typing the same SKU in lower case and pressing Done counts as a second scan. The test
        // expects the existing line to reach × 2 rather than a new line to appear.
        ui.onNodeWithText("SKU（同 SKU 再扫 +1）").performTextReplacement("x00sku0001")
        ui.onNodeWithText("SKU（同 SKU 再扫 +1）").performImeAction()
        ui.waitForText("× 2")
        // the second SKU and a photo from the camera
        val activity = ui.activity
        // The third 扫码 node is scrolled into view before the tap. Its result is expected to land
        // as a SKU, and the launched intent must carry mode "scan".
        ui.onAllNodesWithContentDescription("扫码")[2].performScrollTo().performClick()
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals("scan", scan.intent.getStringExtra("mode"))
        // result_text carries the decoded code, which the screen adds as the second SKU.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("result_text", "X00SKU0002"))
        ui.awaitToast("已加入 X00SKU0002")
        ui.onNodeWithContentDescription("拍照").performClick()
        // The photo file has to exist under filesDir/media before the result arrives. result_size
        // 1 matches the single byte written.
        val photo = File(activity.filesDir, "media/IMG_F.jpg").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(7)) }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("result_type", "PHOTO").putExtra("result_path", photo.absolutePath).putExtra("result_size", 1L))
        ui.waitForText("📷 照片")
        // the quantity dialog
        ui.click("X00SKU0002")
        // Replacing the count with 3 sets the quantity. It does not add to it, so the row shows ×
        // 3.
        ui.onNodeWithText("件数（新）").performTextReplacement("3")
        ui.onNodeWithText("件数（新）").performImeAction()
        ui.waitForText("× 3")
        ui.onNodeWithText("完 成").performClick()
        // The toast totals the box: 2 lines and 2 + 3 = 5 pieces.
        ui.awaitToast("第 1 箱已装箱（2 行 / 5 件）")
        val pkg = fbaPackages().single()
        assertEquals("NYBO-0004" to "FD-A448-260911-0001", pkg.boxNo to pkg.docNo)
        // the sync started by 完成 delivers it to the relay
        ui.await(15_000) { stub.env.stub.packages.containsKey(pkg.id) }
        val sent = stub.env.stub.packages.getValue(pkg.id)
        assertEquals("12-12-10", sent.getAsJsonObject("package").get("size_in").asString)
        assertEquals(12.5, sent.getAsJsonObject("package").get("weight_lbs").asDouble, 0.0)
        assertEquals(1, sent.getAsJsonArray("media").size())
        // Items are expected in scan order, with the quantities set above.
        assertEquals(listOf("X00SKU0001" to 2, "X00SKU0002" to 3), sent.getAsJsonArray("package_items")
            .map { it.asJsonObject.let { i -> i.get("sku").asString to i.get("qty").asInt } })

        // a box at or below the saved one asks, and clearing it keeps the document
        ui.scanInto("箱号", "NYBO-0003")
        // NYBO-0003 sorts below the saved NYBO-0004, which raises the prompt. Clearing resets the
        // box field but keeps the document and its customer segment.
        ui.waitForText("箱号已保存过")
        ui.click("清除本次箱号")
        ui.awaitToast("已清除本次箱号")
        ui.waitForText("未扫箱号")
        ui.waitForText("客户段 A448")
    }

    @Test
    fun anEndBoxAndACopyMakeConsecutiveBoxesAndTheRecordsCopyFurther() {
        openWithDocument()
        ui.scanInto("箱号", "NYBO-0001")
        ui.waitForText("NYBO-0001")
        addSku("X00SKU0001")
        longPressBoxCard()
        ui.click("添加结束箱号")
        // The end box is typed in lower case and shown upper-cased in the card.
        ui.onNodeWithText("结束箱号（如 NYBO-0021）").performTextReplacement("nybo-0003")
        ui.click("确定")
        ui.waitForText("结束箱号 NYBO-0003")
        longPressBoxCard()
        ui.click("复制（连续箱号）")
        // From NYBO-0001 up to end box NYBO-0003, the copy creates 0002 and 0003. With the
        // original that makes 3 finished rows.
        ui.awaitToast("已复制 2 箱（NYBO-0002 ~ NYBO-0003）")
        ui.await { fbaPackages().size == 3 }
        // The box numbers are sorted, so the check does not depend on the order in which rows come
        // back.
        assertEquals(listOf("NYBO-0001", "NYBO-0002", "NYBO-0003"), fbaPackages().mapNotNull { it.boxNo }.sorted())

        // 删除上一条 drops the box and keeps the document
        ui.scanInto("箱号", "NYBO-0010")
        ui.waitForText("NYBO-0010")
        // The box NYBO-0010 has no SKU yet. Deleting it drops the draft, and the customer segment
        // stays on screen.
        ui.onNodeWithText("删除上一条").performClick()
        ui.awaitToast("草稿已删除（单号保留）")
        ui.waitForText("客户段 A448")

        // the records list the boxes and copy on from one of them
        ui.onNodeWithContentDescription("记录").performClick()
        // the pack screen shows 上次保存箱号 NYBO-0003 until it is left, so wait for the records' hint
        ui.await { ui.hasText("确认离开") || ui.hasText("点行可复制") }
        // The leave dialog is answered only if it appeared, since either screen may come up first.
        if (ui.hasText("确认离开")) ui.click("确认离开")
        ui.waitForText("点行可复制")
        ui.click("NYBO-0003")
        ui.click("复制（连续箱号）")
        // In the records' copy dialog, NYBO-0005 after NYBO-0003 adds 0004 and 0005. That takes
        // the finished count from 3 to 5.
        ui.onNodeWithText("结束箱号").performTextReplacement("NYBO-0005")
        ui.click("生成并复制")
        ui.await { fbaPackages().size == 5 }
        ui.waitForText("NYBO-0004")
    }
}
