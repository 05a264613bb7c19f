/*
 * Checks that BatchBuilder turns one local package, its items and its media into one upload
 * envelope, and that its completion rules return the right message or auto-complete decision. The
 * build case traces how a location falls back from item to package, how media types are
 * lower-cased and how durations become whole seconds. The rules case pins the refusals of
 * validateCompletable and the three outcomes of canAutoComplete. Every input comes from the shared
 * fixtures, so the package id is always "p1" and every media time is 0.
 */
package com.talbelix.tjpz.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BatchBuilderTest {
    @Test
    fun buildsOneEnvelopePerPackageWithItemLocationFallbacks() {
        val p = pkg(tracking = "T1", customer = "NY1", location = "L9", docType = "asn")
        // Item a has its own location L1 and the overwrite flag set, while b has no location.
        // Media m belongs to item a and is typed VIDEO; n is a loose PHOTO.
        val req = BatchBuilder.build(p, listOf(item("a", 1, "L1").copy(locationOverwrite = true), item("b", 2)),
            listOf(media("m", 3, "a", "VIDEO"), media("n", 4)), "dev", mode = "replace")
        // single() also asserts that one package yields exactly one envelope.
        val env = req.items.single()
        assertEquals("p1", env.client_uuid)
        assertEquals("NY1", req.customer_code)
        // Item a keeps L1 and item b, which has none, takes the package's L9.
        assertEquals(listOf("L1", "L9"), env.package_items.map { it.location_code })
        // An unset overwrite flag is sent as null, not false.
        assertEquals(listOf(true, null), env.package_items.map { it.location_overwrite })
        assertEquals(listOf("video", "photo"), env.media.map { it.media_type })
        // The fixture's durationMs of 2500 arrives as 2, so the fraction of a second is dropped.
        assertEquals(2, env.media[0].duration)
        // A takenAt of 0 ms is written as a UTC ISO-8601 time with milliseconds.
        assertEquals("1970-01-01T00:00:00.000Z", env.media[0].taken_at)
        assertEquals("L9", env.`package`?.location_code)
        // without docType an item keeps only its own location; replace sends "" when the package has none either
        assertNull(BatchBuilder.build(pkg(), listOf(item("a")), emptyList(), "d").items[0].package_items[0].location_code)
        assertEquals("", BatchBuilder.build(pkg(), listOf(item("a")), emptyList(), "d", "replace").items[0].`package`?.location_code)
        assertEquals("", BatchBuilder.build(pkg(), listOf(item("a")), emptyList(), "d", "replace").items[0].package_items[0].location_code)
    }

    @Test
    fun completableRules() {
        // A null result means completion is allowed; tracking plus customer passes even with no
        // items or media.
        assertNull(BatchBuilder.validateCompletable(pkg(tracking = "T", customer = "C"), emptyList(), emptyList()))
        // Location plus one SKU passes even without a tracking number.
        assertNull(BatchBuilder.validateCompletable(pkg(location = "L"), listOf(item("a")), emptyList()))
        // A package with no fields, items or media is refused with its own message.
        assertEquals("箱子是空的，请先登记内容", BatchBuilder.validateCompletable(pkg(), emptyList(), emptyList()))
        // Tracking alone, with neither customer nor location, is refused.
        assertEquals("快递单号需搭配客户代码或库位号，不能完成", BatchBuilder.validateCompletable(pkg(tracking = "T"), emptyList(), emptyList()))
        assertEquals("缺少快递单号，不能完成（仅「库位+SKU」组合可无单号完成）",
            BatchBuilder.validateCompletable(pkg(location = "L"), listOf(item("a")), listOf(media("m", 1))))
        assertEquals(BatchBuilder.AutoCompleteDecision.NO_PACKAGE, BatchBuilder.canAutoComplete(pkg(location = "L"), listOf(item("a")), emptyList()))
        assertEquals(BatchBuilder.AutoCompleteDecision.AUTO_COMPLETE, BatchBuilder.canAutoComplete(pkg(tracking = "T", location = "L"), emptyList(), emptyList()))
        // Tracking alone with an empty box asks for confirmation instead of auto-completing.
        assertEquals(BatchBuilder.AutoCompleteDecision.EMPTY_CONFIRM, BatchBuilder.canAutoComplete(pkg(tracking = "T"), emptyList(), emptyList()))
    }
}
