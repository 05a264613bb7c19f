/*
 * Checks the Room database and BoxMediaHelper end to end on a Robolectric context. The tests cover
 * package status changes and the queries that follow them, item and media numbering with soft
 * delete and purge, package deletion with its items, media and files, the cache tables, and the
 * draft sweeper. Each test gets the database from AppDatabase.get, and the @After hook forgets the
 * singleton through resetDatabase, so the next test opens a fresh one. Suspend DAO calls run
 * inside runBlocking.
 */
package com.talbelix.tjpz.data.local

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Taken when the test instance is built, before the test body runs; this is the process
     * singleton that close() drops afterwards.
     */
    private val db = AppDatabase.get(ctx)

    @After
    fun close() = resetDatabase()

    private fun item(id: String, pkg: String, sku: String, seq: Int) =
        LocalItemEntity(id = id, packageId = pkg, sku = sku, qty = 1, seq = seq, remark = null, locationCode = null)

    @Test
    fun packageMovesFromDraftToQueuedToSyncedPerDocType() = runBlocking {
        val dao = db.packageDao()
        val asn = BoxMediaHelper.ensureDraftPackage(db, null, "asn", "ASN1", "B-1", "C1", null, "L1")
        val refund = BoxMediaHelper.ensureDraftPackage(db, null, "refund", null, null, "C2", "TRK1", null)
        assertEquals(listOf(asn), dao.draftsByDocType("asn").map { it.id })
        assertEquals(asn, dao.findUnsyncedByBox("asn", "B-1")?.id)
        assertEquals(listOf(refund), dao.refundDrafts().map { it.id })
        // While the refund is a draft its tracking number does not count as registered; once it is
        // queued, the same lookup finds it.
        assertNull(dao.findRegisteredByTrackingNo("TRK1"))
        // an existing id keeps its fields unless a non-blank value is given
        assertEquals(asn, BoxMediaHelper.ensureDraftPackage(db, asn, "asn", "", "B-2", null, null, null))
        assertEquals("B-2", dao.getById(asn)?.boxNo)
        assertEquals("ASN1", dao.getById(asn)?.docNo)

        dao.getById(refund)!!.let { it.status = "QUEUED"; dao.update(it) }
        assertEquals(listOf(refund), dao.queued().map { it.id })
        assertEquals(refund, dao.findRegisteredByTrackingNo("TRK1")?.id)
        // refundDrafts still lists a QUEUED refund; only moving it to SYNCED drops it from that
        // query.
        assertEquals(listOf(refund), dao.refundDrafts().map { it.id })

        dao.getById(refund)!!.let { it.status = "SYNCED"; it.syncedAt = 1000L; dao.update(it) }
        assertTrue(dao.queued().isEmpty())
        assertTrue(dao.refundDrafts().isEmpty())
        assertEquals(listOf(refund), dao.refundOnly().map { it.id })
        assertEquals(listOf(refund), dao.syncedBefore(2000L).map { it.id })
        // The cutoff is strict: syncedAt 1000 counts as before 2000 but not as before 1000.
        assertTrue(dao.syncedBefore(1000L).isEmpty())
        // The refund is no longer a draft, so the asn package is the only draft left to be the
        // latest.
        assertEquals(asn, dao.latestDraft()?.id)
    }

    @Test
    fun itemsAndMediaArePerPackageAndCounted() = runBlocking {
        val p = BoxMediaHelper.ensureDraftPackage(db, null, "fba", "F1", "NYBO-0001", null, null, null)
        db.itemDao().upsert(item("i1", p, "SKU1", 1))
        db.itemDao().upsert(item("i2", p, "SKU1", 2))
        assertEquals(2, db.itemDao().maxSeq(p))
        val dir = File(ctx.filesDir, "media").apply { mkdirs() }
        val f1 = File(dir, "a.jpg").apply { writeText("x") }
        val f2 = File(dir, "b.mp4").apply { writeText("y") }
        // a photo is numbered after the package's media, not its items
        val listed = BoxMediaHelper.addMedia(db, p, "PHOTO", f1.path, null, 1)
        assertEquals(1, listed.single().seq)
        val video = BoxMediaHelper.addMedia(db, p, "VIDEO", f2.path, 2000, 1).last()
        video.itemId = "i2"; db.mediaDao().upsert(video)

        assertEquals(listOf(video.id), db.mediaDao().byPackageAndItem(p, "i2").map { it.id })
        assertEquals(mapOf(p to 2), db.itemDao().countsByPackage().associate { it.packageId to it.cnt })
        assertEquals(setOf("PHOTO" to 1, "VIDEO" to 1),
            db.mediaDao().countsByPackage().map { assertEquals(p, it.packageId); it.type to it.cnt }.toSet())

        // soft delete moves the file to media_trash, restore brings it back, purge drops row and file
        val afterDelete = BoxMediaHelper.softDeleteMedia(db, p, video.id)
        assertEquals(1, afterDelete.size)
        assertTrue(!f2.exists() && File(ctx.filesDir, "media_trash/${video.id}").exists())
        // a photo added next lists without the deleted video, and takes the number after it
        val f3 = File(dir, "c.jpg").apply { writeText("z") }
        // The deleted video held seq 2, so the new photo takes 3. Soft-deleted media still count
        // for numbering even though they are left out of the returned list.
        assertEquals(listOf(1, 3), BoxMediaHelper.addMedia(db, p, "PHOTO", f3.path, null, 1).map { it.seq })
        BoxMediaHelper.restoreFromTrash(video)
        assertTrue(f2.exists())
        // Purge reports one removed row; byPackage then holds the two photos, with seq 1 and 3.
        assertEquals(1, BoxMediaHelper.purgePendingDeleted(db, p))
        assertTrue(!f2.exists())
        assertEquals(2, db.mediaDao().byPackage(p).size)
    }

    @Test
    fun deletingAPackageDropsItsItemsMediaAndFiles() = runBlocking {
        val gone = BoxMediaHelper.ensureDraftPackage(db, null, "fba", "F1", "NYBO-0002", null, null, null)
        db.itemDao().upsert(item("g1", gone, "SKU1", 1))
        val f = File(File(ctx.filesDir, "media").apply { mkdirs() }, "c.jpg").apply { writeText("z") }
        BoxMediaHelper.addMedia(db, gone, "PHOTO", f.path, null, 1)
        BoxMediaHelper.deletePackageWithFiles(db, gone)
        assertNull(db.packageDao().getById(gone))
        assertTrue(db.itemDao().byPackage(gone).isEmpty() && db.mediaDao().byPackage(gone).isEmpty())
        assertTrue(!f.exists() && f.path !in db.mediaDao().allFilePaths())
    }

    @Test
    fun aliasAndRuleCaches() = runBlocking {
        val c = db.cacheDao()
        c.upsertCustomers(listOf(CachedCustomerCode("NY1", "Beta", "2", 0), CachedCustomerCode("A5", "Alpha", "1", 0)))
        // A5 comes first even though it was upserted second, so customers() returns an ordered
        // list.
        assertEquals(listOf("A5", "NY1"), c.customers().map { it.code })
        c.upsertAliases(listOf(CachedCustomerAlias("ZX", "NY1", 1), CachedCustomerAlias("QQ", "A5", 2)))
        // Upserting an existing alias value replaces its target and seq instead of adding a second
        // ZX row.
        c.upsertAliases(listOf(CachedCustomerAlias("ZX", "A5", 3)))
        c.deleteAliases(listOf("QQ"))
        assertEquals(listOf(CachedCustomerAlias("ZX", "A5", 3)), c.aliases())
        c.upsertAlertRules(listOf(PdaAlertRule(matchType = "sku", matchValue = "S1", message = "m")))
        assertEquals("S1", c.alertRules().single().matchValue)
        c.clearAlertRules(); c.clearCustomers()
        assertTrue(c.alertRules().isEmpty() && c.customers().isEmpty())
    }

    @Test
    fun draftSweeperRemovesOnlyOldReceiveDrafts() = runBlocking {
        val old = BoxMediaHelper.ensureDraftPackage(db, null, "receive", null, null, null, "T1", null)
        val kept = BoxMediaHelper.ensureDraftPackage(db, null, "refund", null, null, null, "T2", null)
        // A cutoff just after now makes both drafts old enough, yet the sweep removes only one:
        // the receive draft, not the refund draft.
        assertEquals(1, DraftSweeper.sweep(db, System.currentTimeMillis() + 1))
        assertNull(db.packageDao().getById(old))
        assertEquals(kept, db.packageDao().getById(kept)?.id)
    }
}
