/*
 * Covers small scan rules: tracking normalization and SKU-like detection, alert-rule matching,
 * timeline ordering, one-at-a-time scan handling, and helpers for upload checks, ASN scan ids,
 * relay pairing, the remark cursor, the repeat-customer lock and New York clock delays. Every case
 * is a direct call with fixed inputs, apart from the ScanGate case, which runs two coroutines.
 */
package com.talbelix.tjpz.domain

import com.talbelix.tjpz.data.local.PdaAlertRule
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar
import java.util.TimeZone

class ScanRulesTest {
    @Test
    fun trackingNormalizeStripsSymbologyAndFlagsDirt() {
        // The leading "]C1" symbology prefix is dropped and the rest upper-cased.
        assertEquals("AB-12", TrackingRuleEngine.normalize("]C1ab-12"))
        // A space and the 0x1D control character are removed without flagging the input as dirty.
        assertEquals(TrackingRuleEngine.NormalizeResult("A1", false), TrackingRuleEngine.normalizeScanned("A 1\u001d"))
        // A '#' is flagged as dirty.
        assertTrue(TrackingRuleEngine.normalizeScanned("A#1").dirty)
        assertNull(TrackingRuleEngine.normalize("  "))
        // An x00 code with seven characters after the prefix counts as SKU-like regardless of
        // case; the shorter X00ABC does not.
        assertTrue(TrackingRuleEngine.isSkuLike("x00abcdefg"))
        assertFalse(TrackingRuleEngine.isSkuLike("X00ABC"))
        assertTrue(TrackingRuleEngine.isSkuLike("LPN123456789"))
    }

    @Test
    fun alertRulesMatchByKindTrimmedAndCaseless() {
        // Rule 1's value has spaces around it, and rule 2 has the same value under the sku kind.
        val rules = listOf(PdaAlertRule(1, "tracking_no", " ab12 ", "t"), PdaAlertRule(2, "sku", "AB12", "s"),
            PdaAlertRule(3, "customer_code", "NY1", "c"))
        // The trimmed values match, and rule 2 is left out, so matching filters by kind.
        assertEquals(listOf(1L), AlertMatcher.matchTrackingNo(rules, "AB12 ").map { it.rule.id })
        assertEquals(AlertMatcher.MatchKind.SKU, AlertMatcher.matchSku(rules, "ab12").single().kind)
        assertEquals(listOf(3L), AlertMatcher.matchCustomerCode(rules, "ny1").map { it.rule.id })
        assertTrue(AlertMatcher.matchSku(rules, null).isEmpty())
    }

    @Test
    fun timelineGroupsItemsWithTheirMediaNewestFirst() {
        // Items a and b have seq 3 and 8. Media m7 and m5 belong to a, "loose" has no item, and
        // "orphan" points to an item that does not exist.
        val rows = TimelineRules.orderTimeline(listOf(item("a", 3), item("b", 8)),
            listOf(media("m7", 7, "a"), media("m5", 5, "a"), media("loose", 6), media("orphan", 9, "zz")))
        // Items come newest seq first, a's media follow a in ascending seq, the loose media comes
        // last, and the orphan is not listed.
        assertEquals(listOf("b", "a", "m5", "m7", "loose"), rows.map {
            when (it) { is TimelineRules.OrderedRow.Item -> it.entity.id; is TimelineRules.OrderedRow.Media -> it.entity.id }
        })
        val items = listOf(item("a", sku = "S", location = "L1"), item("b", sku = "S", location = "L1"), item("c", sku = "S"))
        // Of the two rows with the same SKU and location, the later one in the list, b, is picked.
        assertEquals("b", TimelineRules.pickAccumulateTarget(items, "S", "L1")?.id)
        assertNull(TimelineRules.pickAccumulateTarget(items, "S", "L2"))
    }

    @Test
    fun scanGateRunsOneBlockAtATime() = runBlocking {
        val gate = ScanGate()
        val log = mutableListOf<String>()
        // a suspends in delay while holding the gate, giving b a chance to run.
        val a = async { gate.serialized { log += "a1"; delay(50); log += "a2" } }
        val b = async { gate.serialized { log += "b1" } }
        a.await(); b.await()
        // b1 comes after a2, so b's block waited for the whole of a's block.
        assertEquals(listOf("a1", "a2", "b1"), log)
    }

    @Test
    fun smallRules() {
        // Only the video row is counted, so the predicate's second argument is true for it and
        // false for the photo.
        assertEquals(1, MediaUploadGuard.corruptCount(listOf(media("a", 1, type = "video"), media("b", 2))) { _, v -> v })
        assertEquals("base-loc-SKU1", AsnScanUuid.locSku("base", "SKU1"))
        val long = AsnScanUuid.locSku("b".repeat(40), "S".repeat(30))
        // The result is 57 characters, the 40-character base plus 17, not base plus 5 plus 30.
        assertEquals(40 + 17, long.length)
        // The base is trimmed and its trailing slashes removed.
        assertEquals("http://h:1", RelayPairing.normalizeBase(" http://h:1// "))
        assertNull(RelayPairing.normalizeBase("ftp://h"))
        // A scheme with no host is refused.
        assertNull(RelayPairing.normalizeBase("https://"))
        // Only the last four characters stay visible.
        assertEquals("****cdef", RelayPairing.maskKey("abcdef"))
        assertEquals("未设置", RelayPairing.maskKey(""))
        assertEquals(0, MediaRemarkCursor.resolve("ab", -1, "ab"))
        // The cursor lands at 3, the end of the new text.
        assertEquals(3, MediaRemarkCursor.resolve("ab", 1, "abc"))
        assertTrue(RepeatCustomerPolicy.isCustomerCodeLocked(true, "C"))
        // A blank code does not lock even when the first argument is true.
        assertFalse(RepeatCustomerPolicy.isCustomerCodeLocked(true, " "))
        // The time is fixed at 9:00:00.000 New York time.
        val cal = Calendar.getInstance(TimeZone.getTimeZone("America/New_York")).apply { set(2026, 0, 5, 9, 0, 0); set(Calendar.MILLISECOND, 0) }
        // At exactly 9:00 the next 9:00 is a full day away, not zero.
        assertEquals(24 * 3600_000L, NewYorkClock.delayToNext(9, 0, cal.timeInMillis))
        // From 9:00, the next 10:00 is one hour away.
        assertEquals(3600_000L, NewYorkClock.delayToNext(10, 0, cal.timeInMillis))
    }
}
