/*
 * Robolectric tests that drive the sync layer against StubEnv's relay and server stubs. queuedBox
 * builds a completed box through the repository and the database; the tests then run syncOnce,
 * checkConnections, the workers and health reports. Each test checks the database and what the
 * stub recorded: packages, files, acks and reports. pair() binds the device first wherever the
 * relay is used, and the stubs are closed after each test.
 */
package com.talbelix.tjpz.sync

import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.talbelix.tjpz.StubEnv
import com.talbelix.tjpz.TjpzApp
import com.talbelix.tjpz.data.local.BoxMediaHelper
import com.talbelix.tjpz.data.local.LocalItemEntity
import com.talbelix.tjpz.domain.NewYorkClock
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    /**
     * Each test instance gets a fresh StubEnv, and app, db and repo all come from its context.
     */
    private val env = StubEnv()
    private val app = env.ctx as TjpzApp
    private val db = app.database()
    private val repo = app.syncRepository()

    @After
    fun close() = env.close()

    private fun pair() = env.pairAndBind()

    /** A completed returns box: tracking number, one SKU and a photo file. */
    private suspend fun queuedBox(): Pair<String, File> {
        val pkg = repo.newDraftPackage("1Z999", "A5600", "R-01", null)
        // The item has quantity 2 and seq 1.
        db.itemDao().upsert(LocalItemEntity("i-${pkg.id}", pkg.id, "X00SKU0001", 2, 1, null, null))
        val photo = File(app.filesDir, "media/${pkg.id}.jpg").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3, 4)) }
        BoxMediaHelper.addMedia(db, pkg.id, "PHOTO", photo.absolutePath, null, photo.length())
        repo.completePackage(pkg.id)
        return pkg.id to photo
    }

    @Test
    fun queuedPackageReachesTheRelayAndBecomesSynced() = runBlocking {
        pair()
        val (id, photo) = queuedBox()
        assertEquals("QUEUED", db.packageDao().getById(id)!!.status)
        repo.syncOnce("dev-1")
        val pkg = db.packageDao().getById(id)!!
        assertEquals("SYNCED", pkg.status)
        assertNotNull(pkg.syncedAt)
        // The stub keeps each received payload under its package id.
        val sent = env.stub.packages.getValue(id)
        assertEquals("1Z999", sent.getAsJsonObject("package").get("tracking_no").asString)
        // The payload carries doc_type "refund" even though the box was created without one.
        assertEquals("refund", sent.getAsJsonObject("package").get("doc_type").asString)
        assertEquals("X00SKU0001", sent.getAsJsonArray("package_items")[0].asJsonObject.get("sku").asString)
        val media = db.mediaDao().byPackage(id).single()
        assertArrayEquals(photo.readBytes(), env.stub.files.getValue(media.id))
        assertNotNull(media.syncedAt)
        assertTrue(id in env.stub.acked)
        // Once synced, nothing counts as pending.
        assertEquals(0, repo.checkConnections().pendingCount)
    }

    @Test
    fun refusedOrUnreachableUploadStaysQueuedAndCountsAsFailed() = runBlocking {
        pair()
        val (id, _) = queuedBox()
        env.stub.refuseUploads = true
        // A refused upload counts as one failure and none done, and the box stays QUEUED.
        assertEquals(SyncRepositoryResult(0, 1), repo.syncOnce("dev-1").let { SyncRepositoryResult(it.packagesDone, it.failed) })
        assertEquals("QUEUED", db.packageDao().getById(id)!!.status)
        env.stub.refuseUploads = false
        // With the relay stopped, the upload still fails and the box stays queued.
        env.stub.stopRelay()
        assertEquals(1, repo.syncOnce("dev-1").failed)
        assertEquals("QUEUED", db.packageDao().getById(id)!!.status)
        // a missing photo file is a failed upload too
        env.stub.startRelay()
        // The media row remains, but its file is gone.
        File(db.mediaDao().byPackage(id).single().filePath).delete()
        assertEquals(1, repo.syncOnce("dev-1").failed)
        // No failed attempt is acknowledged.
        assertFalse(id in env.stub.acked)
    }

    /**
     * Holds the two counts from the sync result so one equality assertion checks both.
     */
    private data class SyncRepositoryResult(val done: Int, val failed: Int)

    @Test
    fun checkConnectionsFollowsRelayAndServer() = runBlocking {
        pair()
        val up = repo.checkConnections()
        /**
         * With the device paired and both stubs up, all four flags are true.
         */
        assertTrue(up.relayOk && up.relayUploadOk && up.serverOk && up.networkOk)
        env.stub.refuseUploads = true
        /**
         * Refusing uploads clears relayUploadOk even while the relay is reachable.
         */
        assertFalse(repo.checkConnections().relayUploadOk)
        env.stub.stopRelay()
        env.stub.stopServer()
        val down = repo.checkConnections()
        assertFalse(down.relayOk || down.relayUploadOk || down.serverOk)
    }

    @Test
    fun cleanupDeletesOldSyncedPackagesAndOrphanFiles() = runBlocking {
        // This test does not pair, since cleanup needs no relay.
        val (old, oldPhoto) = queuedBox()
        val (fresh, _) = queuedBox()
        // The old box is marked synced four days ago and the fresh one now, so only the old one is
        // past the cutoff.
        for ((id, at) in listOf(old to System.currentTimeMillis() - 4 * 86_400_000L, fresh to System.currentTimeMillis())) {
            db.packageDao().getById(id)!!.let { it.status = "SYNCED"; it.syncedAt = at; db.packageDao().update(it) }
        }
        val mediaDir = File(app.filesDir, "media")
        // The orphan file is dated two hours back, while young.jpg is brand new, so only the
        // orphan is old enough to delete.
        val orphan = File(mediaDir, "orphan.jpg").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 7_200_000L) }
        val young = File(mediaDir, "young.jpg").apply { writeText("x") }
        val result = TestListenableWorkerBuilder<CleanupWorker>(app).build().doWork()
        assertEquals(ListenableWorker.Result.success(), result)
        assertNull(db.packageDao().getById(old))
        // Deleting the old package also removed its photo file.
        assertFalse(oldPhoto.exists())
        assertNotNull(db.packageDao().getById(fresh))
        assertFalse(orphan.exists())
        assertTrue(young.exists())
    }

    @Test
    fun alertFetchFillsRulesAndAliasesAndRecordsTheDay() = runBlocking {
        // Before pairing, the worker still succeeds but stores no rules.
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<AlertFetchWorker>(app).build().doWork())
        assertTrue(db.cacheDao().alertRules().isEmpty())
        pair()
        TestListenableWorkerBuilder<AlertFetchWorker>(app).build().doWork()
        assertEquals(3, db.cacheDao().alertRules().size)
        // The aliases are compared as a set, so their order does not matter.
        assertEquals(setOf("BLUELAKE", "ACME-EAST"), db.cacheDao().aliases().map { it.aliasValue }.toSet())
        // The fetch date is recorded as the New York day.
        assertEquals(NewYorkClock.today(), app.prefs().getAlertLastFetchDate())
    }

    @Test
    fun healthAndAnomalyReportsReachTheRelay() = runBlocking {
        pair()
        queuedBox()
        env.stub.refuseUploads = true
        // The worker's upload fails, records one failed sync and sends a health report that
        // carries the anomaly and pendingCount 1.
        TestListenableWorkerBuilder<SyncWorker>(app).build().doWork()
        assertEquals(1, app.prefs().getLastSyncFailed())
        val health = env.stub.healthReports.last()
        assertEquals("同步全部失败", health.get("anomaly").asString)
        assertEquals(1, health.get("pendingCount").asInt)
        // a day's plain report goes once; the next without an anomaly is skipped
        repo.reportHealthOnce("dev-1", null)
        // The count taken after the first plain report must not grow with the second.
        val n = env.stub.healthReports.size
        repo.reportHealthOnce("dev-1", null)
        assertEquals(n, env.stub.healthReports.size)

        env.stub.stopServer()
        // An old last-fetch date with the server down makes the self-check report an alert
        // anomaly.
        app.prefs().setAlertLastFetchDate("2000-01-01")
        TestListenableWorkerBuilder<AlertSelfCheckWorker>(app).build().doWork()
        assertTrue(env.stub.healthReports.any { it.get("alertAnomaly")?.asString == "等级1提醒规则拉取失败，请检查设备网络" })
        // A channel anomaly is sent as a health report carrying exactly the given text.
        repo.reportChannelAnomaly("dev-1", "中转上传通道异常（中转连续上传失败）")
        assertTrue(env.stub.healthReports.any { it.get("anomaly")?.asString == "中转上传通道异常（中转连续上传失败）" })
    }
}
