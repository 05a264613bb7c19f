/*
 * Data access for the cached lookup tables: customer codes, alert rules and customer aliases. All
 * three are filled by REPLACE inserts and read back whole. Customers and alert rules are wiped in
 * one statement each, while aliases are removed only by value.
 */
package com.talbelix.tjpz.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CacheDao {
    /**
     * REPLACE keys on code, so a refreshed customer overwrites its old row instead of failing the
     * insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCustomers(list: List<CachedCustomerCode>)

    @Query("SELECT * FROM cached_customer_code ORDER BY companyName ASC")
    suspend fun customers(): List<CachedCustomerCode>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAlertRules(list: List<PdaAlertRule>)

    @Query("SELECT * FROM pda_alert_rule")
    suspend fun alertRules(): List<PdaAlertRule>

    @Query("DELETE FROM cached_customer_code")
    suspend fun clearCustomers()

    @Query("DELETE FROM pda_alert_rule")
    suspend fun clearAlertRules()

    // ---------- 客户别名缓存 ----------
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAliases(list: List<CachedCustomerAlias>)

    @Query("SELECT * FROM cached_customer_alias")
    suspend fun aliases(): List<CachedCustomerAlias>

    /**
     * Only the listed aliases are deleted; any alias not named stays cached.
     */
    @Query("DELETE FROM cached_customer_alias WHERE aliasValue IN (:values)")
    suspend fun deleteAliases(values: List<String>)
}
