/*
 * Room access to local_media rows, found by id or by packageId plus an optional itemId. Both list
 * queries return rows oldest first by takenAt. upsert replaces any row with the same id.
 * detachFromItem and markSynced change one column in place. countsByPackage skips media whose
 * package is gone.
 */
package com.talbelix.tjpz.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MediaDao {

    @Query("SELECT * FROM local_media WHERE packageId=:packageId ORDER BY takenAt ASC")
    suspend fun byPackage(packageId: String): List<LocalMediaEntity>

    /**
     * Media with a NULL itemId never match here, because = against NULL is not true in SQL.
     */
    @Query("SELECT * FROM local_media WHERE packageId=:packageId AND itemId=:itemId ORDER BY takenAt ASC")
    suspend fun byPackageAndItem(packageId: String, itemId: String): List<LocalMediaEntity>

    @Query("SELECT * FROM local_media WHERE id=:id")
    suspend fun getById(id: String): LocalMediaEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(media: LocalMediaEntity)

    @Query("DELETE FROM local_media WHERE id=:id")
    suspend fun deleteById(id: String)

    /**
     * The matching media rows are kept and only lose their item link, so they stay under their
     * package.
     */
    @Query("UPDATE local_media SET itemId=NULL WHERE itemId=:itemId")
    suspend fun detachFromItem(itemId: String)

    @Query("UPDATE local_media SET syncedAt=:ts WHERE id=:id")
    suspend fun markSynced(id: String, ts: Long)

    /**
     * Counts by itemId alone and ignores packageId.
     */
    @Query("SELECT COUNT(*) FROM local_media WHERE itemId=:itemId")
    suspend fun countByItem(itemId: String): Int

    /**
     * Only counts media whose packageId still exists in local_package, so media rows for deleted
     * packages are not counted.
     */
    @Query("SELECT packageId, type, COUNT(*) AS cnt FROM local_media WHERE packageId IN (SELECT id FROM local_package) GROUP BY packageId, type")
    suspend fun countsByPackage(): List<MediaCountRow>

    /**
     * Returns every row's path across all packages, with no DISTINCT, so a shared path appears
     * more than once.
     */
    @Query("SELECT filePath FROM local_media")
    suspend fun allFilePaths(): List<String>
}
