/*
 * Checks FbaBoxNo, which splits a box number into prefix, trailing number and digit width, formats
 * these back, compares a number with a baseline, and plans a run of boxes from a current number to
 * an end number. plan returns Ok with the parsed values or Err, and these tests tell each Err
 * apart by a fragment of its message.
 */
package com.talbelix.tjpz.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FbaBoxNoTest {
    @Test
    fun partsAndFormat() {
        // The trailing digit run "0034" gives the number 34 and width 4; everything before it is
        // the prefix.
        assertEquals(Triple("AB12-", 34L, 4), FbaBoxNo.parts("AB12-0034"))
        // With no trailing digits there is nothing to parse, so the result is null.
        assertNull(FbaBoxNo.parts("NYBO-"))
        // Twenty digits overflow a Long, so this yields null instead of throwing.
        assertNull(FbaBoxNo.parts("X99999999999999999999"))
        assertEquals("NYBO-0005", FbaBoxNo.format("NYBO-", 5, 4))
        // The comparison ignores case and counts an equal number as at or below.
        assertTrue(FbaBoxNo.atOrBelow("nybo-0003", "NYBO-0003"))
        assertFalse(FbaBoxNo.atOrBelow("NYBO-0004", "NYBO-0003"))
        assertFalse(FbaBoxNo.atOrBelow("XX-0001", "NYBO-0003"))
        // A null baseline never counts as at or below.
        assertFalse(FbaBoxNo.atOrBelow("NYBO-0001", null))
    }

    @Test
    fun planChecksPrefixOrderSpanAndBaseline() {
        // The lower-case end still parses under the upper-case prefix, and the last value, 17,
        // equals 21 minus 4.
        assertEquals(FbaBoxNo.PlanResult.Ok("NYBO-", 3, 4, 21, 17), FbaBoxNo.plan("NYBO-004", "nybo-0021", null))
        assertTrue((FbaBoxNo.plan("NYBO", "NYBO-1", null) as FbaBoxNo.PlanResult.Err).message.contains("当前箱号"))
        assertTrue((FbaBoxNo.plan("NYBO-1", "X", null) as FbaBoxNo.PlanResult.Err).message.contains("结束箱号无法解析"))
        assertTrue((FbaBoxNo.plan("NYBO-1", "XX-2", null) as FbaBoxNo.PlanResult.Err).message.contains("前缀"))
        assertTrue((FbaBoxNo.plan("NYBO-5", "NYBO-5", null) as FbaBoxNo.PlanResult.Err).message.contains("须大于"))
        // A span of 101 boxes is refused as over the limit.
        assertTrue((FbaBoxNo.plan("NYBO-1", "NYBO-102", null) as FbaBoxNo.PlanResult.Err).message.contains("上限"))
        // An end at or below the baseline is refused.
        assertTrue((FbaBoxNo.plan("NYBO-1", "NYBO-9", "NYBO-9") as FbaBoxNo.PlanResult.Err).message.contains("禁止复制"))
    }
}
