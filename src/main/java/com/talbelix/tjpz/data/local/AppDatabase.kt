/*
 * Defines the Room database over six local tables (packages, items, media, cached customer codes,
 * alert rules and customer aliases) and hands out one DAO per area. Callers get the single shared
 * instance through get, which builds it once with every migration registered. Each migration is a
 * raw SQL step from one version to the next, so an older database file is upgraded by running them
 * in sequence up to version 10.
 */
package com.talbelix.tjpz.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The version must equal the end version of the last registered migration, so a file at any
 * version from 1 to 9 can reach it through the chain. exportSchema = false means Room writes no
 * schema file.
 */
@Database(
    entities = [
        LocalPackageEntity::class, LocalItemEntity::class, LocalMediaEntity::class,
        CachedCustomerCode::class, PdaAlertRule::class, CachedCustomerAlias::class
    ],
    version = 10,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun packageDao(): PackageDao
    abstract fun itemDao(): ItemDao
    abstract fun mediaDao(): MediaDao
    abstract fun cacheDao(): CacheDao

    companion object {
        /**
         * Volatile makes the assignment in get visible to other threads, so a thread that reads
         * after the build sees the instance without taking the lock.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        // v1 → v2：item 增序号列 seq + 去 sku 唯一索引；media 增 seq
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing rows get seq 0 from the default, so after the upgrade they tie on seq
                // and ItemDao.byPackage orders them by sku.
                db.execSQL("ALTER TABLE local_item ADD COLUMN seq INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE local_media ADD COLUMN seq INTEGER NOT NULL DEFAULT 0")
                // Dropping the unique (packageId, sku) index lets one package hold several rows
                // with the same SKU. The plain packageId index that follows keeps per-package
                // lookups indexed.
                db.execSQL("DROP INDEX IF EXISTS index_local_item_packageId_sku")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_local_item_packageId ON local_item(packageId)")
            }
        }

        // v2 → v3：local_package 增 syncMode
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE local_package ADD COLUMN syncMode TEXT")
            }
        }

        // v3 → v4：local_package 增 docNo / docType / boxNo
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE local_package ADD COLUMN docNo TEXT")
                db.execSQL("ALTER TABLE local_package ADD COLUMN docType TEXT")
                db.execSQL("ALTER TABLE local_package ADD COLUMN boxNo TEXT")
            }
        }

        // v4 → v5：local_package 增 体积/重量
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE local_package ADD COLUMN sizeIn TEXT")
                db.execSQL("ALTER TABLE local_package ADD COLUMN weightLbs REAL")
            }
        }

        // v5 → v6：客户别名本地缓存表
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // aliasValue is the primary key, so each alias maps to at most one customer code.
                db.execSQL("CREATE TABLE IF NOT EXISTS cached_customer_alias (aliasValue TEXT NOT NULL PRIMARY KEY, customerCode TEXT NOT NULL, seq INTEGER NOT NULL DEFAULT 0)")
            }
        }

        // v6 → v7：local_package 增 codeAlias（客户别名）
        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE local_package ADD COLUMN codeAlias TEXT")
            }
        }

        // v7 → v8：tracking_rule 表直接 DROP；local_package 重建
        // （SQLite 重建：建表→拷数据→DROP 旧→RENAME）
        val MIGRATION_7_8 = object : Migration(7, 8) {
            // Rebuilds local_package by create, copy, drop and rename, because SQLite's ALTER
            // TABLE cannot redefine existing columns. These steps must run in this order, and any
            // old column not named in the copy is not carried over.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("DROP TABLE IF EXISTS tracking_rule")
                // 建新 local_package
                db.execSQL("CREATE TABLE IF NOT EXISTS `local_package_new` (`id` TEXT NOT NULL, `trackingNo` TEXT, `customerCode` TEXT, `codeAlias` TEXT, `customerId` TEXT, `locationCode` TEXT, `remark` TEXT, `status` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `syncedAt` INTEGER, `syncMode` TEXT, `docNo` TEXT, `docType` TEXT, `boxNo` TEXT, `sizeIn` TEXT, `weightLbs` REAL, PRIMARY KEY(`id`))")
                // Every column copied exists by version 7 (codeAlias since the 6 to 7 step), so
                // this SELECT works on any database upgraded through the earlier migrations.
                db.execSQL("INSERT INTO `local_package_new` (`id`, `trackingNo`, `customerCode`, `codeAlias`, `customerId`, `locationCode`, `remark`, `status`, `createdAt`, `updatedAt`, `syncedAt`, `syncMode`, `docNo`, `docType`, `boxNo`, `sizeIn`, `weightLbs`) SELECT `id`, `trackingNo`, `customerCode`, `codeAlias`, `customerId`, `locationCode`, `remark`, `status`, `createdAt`, `updatedAt`, `syncedAt`, `syncMode`, `docNo`, `docType`, `boxNo`, `sizeIn`, `weightLbs` FROM `local_package`")
                db.execSQL("DROP TABLE `local_package`")
                db.execSQL("ALTER TABLE `local_package_new` RENAME TO `local_package`")
            }
        }

        // v8 → v9：local_item 增 locationOverwrite（默认 0）
        val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE local_item ADD COLUMN locationOverwrite INTEGER NOT NULL DEFAULT 0")
            }
        }

        // v9 → v10：local_media 增 pendingDelete（默认 0）
        val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE local_media ADD COLUMN pendingDelete INTEGER NOT NULL DEFAULT 0")
            }
        }

        fun get(context: Context): AppDatabase {
            // Double-checked locking: the outer read skips the lock once the database is built.
            // The read inside synchronized stops two threads that both saw null from building two
            // databases. applicationContext keeps the singleton from holding an activity context.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "tjpz.db"
                ).addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10).build().also { INSTANCE = it }
            }
        }
    }
}
