/*
 * Checks CompletionLocationPolicy.resolve: when a box completes, which unlocated items take the
 * box location, which located items are replaced, whether the box location is kept and whether a
 * notice shows. It also checks when a location change triggers that decision, and which items
 * ReconcileLocationFillPolicy.fillTargets fills. The resolve helper sets every flag to false and
 * the box location to L1 unless a case overrides them.
 */
package com.talbelix.tjpz.domain

import com.talbelix.tjpz.domain.CompletionLocationPolicy.Decision
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LocationPolicyTest {
    private fun resolve(items: List<com.talbelix.tjpz.data.local.LocalItemEntity>, customer: Boolean = false, tracking: Boolean = false,
                        media: Boolean = false, repeat: Boolean = false, lastLoc: Boolean = false, box: String? = "L1") =
        CompletionLocationPolicy.resolve(hasCustomer = customer, hasTracking = tracking, hasMedia = media, isRepeat = repeat,
            lastScanWasLocation = lastLoc, boxLocation = box, items = items)

    @Test
    fun completionDecisions() {
        // A blank box location yields an empty decision.
        assertEquals(Decision(), resolve(listOf(item("a")), box = " "))
        // With tracking and a location as the last scan, an item holding its own L2 is replaced
        // and the box location kept.
        assertEquals(Decision(replaceItemIds = listOf("a"), keepBoxLocation = true), resolve(listOf(item("a", location = "L2")), tracking = true, lastLoc = true))
        assertEquals(Decision(fillItemIds = listOf("a"), keepBoxLocation = true), resolve(listOf(item("a")), repeat = true))
        assertEquals(Decision(keepBoxLocation = true), resolve(listOf(item("a", qty = 2)), repeat = true))
        // Customer plus a location scan with two unlocated items keeps the box location and fills
        // none.
        assertEquals(Decision(keepBoxLocation = true), resolve(listOf(item("a"), item("b")), customer = true, lastLoc = true))
        // With no flags, only the unlocated a and c are filled, the box location is not kept, and
        // a notice is shown.
        assertEquals(Decision(fillItemIds = listOf("a", "c"), showNotice = true), resolve(listOf(item("a"), item("b", location = "L3"), item("c"))))
        assertEquals(Decision(fillItemIds = listOf("a"), keepBoxLocation = true), resolve(listOf(item("a")), customer = true))
        assertEquals(Decision(fillItemIds = listOf("a")), resolve(listOf(item("a"), item("b", location = "L3")), customer = true))
        // An item already at the box location needs no fill, and the box location is kept.
        assertEquals(Decision(keepBoxLocation = true), resolve(listOf(item("a", location = "L1")), customer = true))
        assertEquals(Decision(), resolve(listOf(item("a", location = "L1"))))
    }

    @Test
    fun locationChangeAndReconcileFill() {
        // Locations that differ only in case still trigger when the third argument is true.
        assertTrue(CompletionLocationPolicy.shouldTriggerOnLocationChange("L1", "l1", true))
        // A null first location does not trigger.
        assertFalse(CompletionLocationPolicy.shouldTriggerOnLocationChange(null, "L1", true))
        assertFalse(CompletionLocationPolicy.shouldTriggerOnLocationChange("L1", "L2", false))
        val items = listOf(item("a"), item("b", location = "L2"))
        // Only the unlocated item a is filled; b keeps L2.
        assertEquals(listOf("a"), ReconcileLocationFillPolicy.fillTargets(true, null, "L1", items))
        assertEquals(emptyList<String>(), ReconcileLocationFillPolicy.fillTargets(false, null, "L1", items))
        assertEquals(emptyList<String>(), ReconcileLocationFillPolicy.fillTargets(true, "L0", "L1", items))
        assertEquals(emptyList<String>(), ReconcileLocationFillPolicy.fillTargets(true, null, " ", items))
    }
}
