/*
 * Room queries for the item rows of packages: insert, ordered listing, lookup by id or by package
 * and SKU, and targeted updates of quantity, sequence, location and the locationOverwrite flag.
 * maxSeq gives the highest sequence number within one package. countsByPackage returns one count
 * row per package that has items, so packages with no items are left out.
 */
package com.talbelix.tjpz.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ItemDao {
    /**
     * REPLACE keys on the entity's primary key, so saving an item with an existing id overwrites
     * that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: LocalItemEntity)

    /**
     * Rows with equal seq, such as those set to 0 by the 1 to 2 migration, are ordered by sku.
     */
    @Query("SELECT * FROM local_item WHERE packageId = :packageId ORDER BY seq, sku")
    suspend fun byPackage(packageId: String): List<LocalItemEntity>

    @Query("SELECT * FROM local_item WHERE id = :id")
    suspend fun getById(id: String): LocalItemEntity?

    @Query("DELETE FROM local_item WHERE id = :id")
    suspend fun deleteById(id: String)

    // 按 (packageId, sku) 查找该 SKU 是否已存在
    @Query("SELECT * FROM local_item WHERE packageId = :packageId AND sku = :sku LIMIT 1")
    suspend fun findLastBySku(packageId: String, sku: String): LocalItemEntity?

    @Query("UPDATE local_item SET qty = :qty WHERE id = :id")
    suspend fun updateQty(id: String, qty: Int)

    @Query("UPDATE local_item SET qty = :qty, seq = :seq WHERE id = :id")
    suspend fun updateQtyAndSeq(id: String, qty: Int, seq: Int)

    /**
     * Passing null clears the item's location code.
     */
    @Query("UPDATE local_item SET locationCode = :code WHERE id = :id")
    suspend fun updateLocation(id: String, code: String?)

    // 标记该 item 需覆盖位置
    @Query("UPDATE local_item SET locationOverwrite = 1 WHERE id = :id")
    suspend fun markLocationOverwrite(id: String)

    // 清除整包 item 的位置覆盖标记
    @Query("UPDATE local_item SET locationOverwrite = 0 WHERE packageId = :packageId")
    suspend fun clearLocationOverwrite(packageId: String)

    // 按 id 清除单项的位置覆盖标记
    @Query("UPDATE local_item SET locationOverwrite = 0 WHERE id = :id")
    suspend fun clearLocationOverwriteById(id: String)

    @Query("UPDATE local_item SET locationOverwrite = 0 WHERE id IN (:ids)")
    suspend fun clearLocationOverwriteByIds(ids: List<String>)

    /**
     * MAX over no rows yields NULL, so a package without items returns null rather than 0.
     */
    @Query("SELECT MAX(seq) FROM local_item WHERE packageId = :packageId")
    suspend fun maxSeq(packageId: String): Int?

    // 每包 SKU 行数
    @Query("SELECT packageId, COUNT(*) AS cnt FROM local_item GROUP BY packageId")
    suspend fun countsByPackage(): List<ItemCountRow>
}
