package com.talbelix.tjpz.ui

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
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

@RunWith(RobolectricTestRunner::class)
class AsnBoxTest {
    private val stub = StubRule { pairAndBind() }
    private val ui = mainRule()

    @get:Rule
    val rules: RuleChain = chain(stub, ui)

    private val db get() = (stub.env.ctx as TjpzApp).database()

    private fun scanInto(label: String, text: String) {
        ui.onNodeWithText(label).performTextReplacement(text)
        ui.onNodeWithText(label).performImeAction()
    }

    @Test
    fun aBoxIsScannedPlacedCommittedAndListedInTheRecords() {
        ui.click("确认进入系统")
        ui.click("箱唛流程")
        ui.waitForText("未扫箱唛")
        scanInto("库位（默认不变）", "a-01-01")
        ui.waitForText("库位（当前默认 A-01-01）")

        // an unknown label: the relay answers its business code, and the screen its message
        scanInto("箱唛RV…（支持混合扫）", "RVX001-241201-0001-1")
        ui.waitForText("箱唛未同步，已触发一次下发，请稍后重扫")

        val box = "RVA5600-241201-0001-1"
        scanInto("箱唛RV…（支持混合扫）", box)
        ui.waitForText("入库单 ASN-1001")
        ui.waitForText("X00SKU0001")
        assertEquals("draft", stub.env.stub.boxState(box).first)

        ui.onNodeWithText("完 成").performClick()
        ui.await { stub.env.stub.boxState(box).first == "committed" }
        assertEquals("A-01-01", stub.env.stub.boxState(box).third)
        val commit = stub.env.stub.scans.last { it.get("type").asString == "commit" }
        assertEquals(2, commit.getAsJsonArray("actualItems").size())
        ui.await { runBlocking { db.packageDao().allByDocType("asn") }.any { it.boxNo == box && it.status != "DRAFT" } }

        // the business records list the box
        ui.onNodeWithContentDescription("记录").performClick()
        ui.click("确认离开")
        ui.waitForText(box)
        assertTrue(runBlocking { db.packageDao().allByDocType("asn") }.single().docNo == "ASN-1001")
    }
}
