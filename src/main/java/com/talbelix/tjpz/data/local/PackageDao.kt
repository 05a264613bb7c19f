/*
 * Room access to local_package, plus deletes of its local_item and local_media children. Most list
 * queries return newest first by createdAt; queued returns oldest first. Status moves rows between
 * the queries: DRAFT rows appear in the draft lists, and QUEUED or FAILED rows appear in queued.
 * SYNCED rows with a syncedAt appear in syncedBefore. upsert and deleteWithChildren each wrap
 * several calls in one transaction.
 */
package com.talbelix.tjpz.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

@Dao
interface PackageDao {

    /**
     * Only drafts with docType receive, unlike latestDraft and draftsByDocType.
     */
    @Query("SELECT * FROM local_package WHERE docType='receive' AND status='DRAFT' ORDER BY createdAt DESC")
    suspend fun allDrafts(): List<LocalPackageEntity>

    @Query("SELECT * FROM local_package ORDER BY createdAt DESC")
    suspend fun all(): List<LocalPackageEntity>

    /**
     * Returns refund packages of every status, synced ones included.
     */
    @Query("SELECT * FROM local_package WHERE docType='refund' ORDER BY createdAt DESC")
    suspend fun refundOnly(): List<LocalPackageEntity>

    // 统计 draft/queued，不含 synced
    @Query("SELECT * FROM local_package WHERE docType='refund' AND status IN ('DRAFT','QUEUED') ORDER BY createdAt DESC")
    suspend fun refundDrafts(): List<LocalPackageEntity>

    @Query("SELECT * FROM local_package WHERE status='DRAFT' AND docType=:docType ORDER BY createdAt DESC")
    suspend fun draftsByDocType(docType: String): List<LocalPackageEntity>

    /**
     * Looks at drafts of any docType and returns null when none exist.
     */
    @Query("SELECT * FROM local_package WHERE status='DRAFT' ORDER BY createdAt DESC LIMIT 1")
    suspend fun latestDraft(): LocalPackageEntity?

    // syncedAt 早于 threshold 的已同步包
    @Query("SELECT * FROM local_package WHERE status='SYNCED' AND syncedAt IS NOT NULL AND syncedAt < :threshold")
    suspend fun syncedBefore(threshold: Long): List<LocalPackageEntity>

    @Query("SELECT * FROM local_package WHERE id=:id")
    suspend fun getById(id: String): LocalPackageEntity?

    @Query("SELECT * FROM local_package WHERE docType=:docType ORDER BY createdAt DESC")
    suspend fun allByDocType(docType: String): List<LocalPackageEntity>

    /**
     * Skips drafts. If several non-draft rows share the tracking number, LIMIT 1 picks one without
     * a defined order.
     */
    @Query("SELECT * FROM local_package WHERE trackingNo=:trackingNo AND status != 'DRAFT' LIMIT 1")
    suspend fun findRegisteredByTrackingNo(trackingNo: String): LocalPackageEntity?

    // 按 docType+boxNo 查找最新草稿
    @Query("SELECT * FROM local_package WHERE docType=:docType AND boxNo=:boxNo AND status='DRAFT' ORDER BY createdAt DESC LIMIT 1")
    suspend fun findUnsyncedByBox(docType: String, boxNo: String): LocalPackageEntity?

    @Query("SELECT * FROM local_package WHERE status IN ('QUEUED','FAILED') ORDER BY createdAt ASC")
    suspend fun queued(): List<LocalPackageEntity>

    /**
     * Uses Room's default ABORT conflict strategy, so inserting an existing id throws. upsert
     * checks for the id first.
     */
    @Insert
    suspend fun insert(pkg: LocalPackageEntity)

    @Update
    suspend fun update(pkg: LocalPackageEntity)

    @Query("DELETE FROM local_package WHERE id=:id")
    suspend fun deleteById(id: String)

    /**
     * The lookup and the write run in one transaction. For example, a new id finds no row and is
     * inserted, and an existing id is updated.
     */
    @Transaction
    suspend fun upsert(pkg: LocalPackageEntity) {
        if (getById(pkg.id) != null) update(pkg) else insert(pkg)
    }

    @Query("DELETE FROM local_item WHERE packageId=:packageId")
    suspend fun deleteItemsOf(packageId: String)

    @Query("DELETE FROM local_media WHERE packageId=:packageId")
    suspend fun deleteMediaOf(packageId: String)

    /**
     * Deletes the child rows before the package row. Because all three run in one transaction, a
     * failure leaves nothing half deleted.
     */
    @Transaction
    suspend fun deleteWithChildren(id: String) {
        deleteItemsOf(id)
        deleteMediaOf(id)
        deleteById(id)
    }
}
