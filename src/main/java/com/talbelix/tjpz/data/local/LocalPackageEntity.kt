/*
 * Room row for local_package, one per package. The caller supplies the id because the key is not
 * generated. status drives the PackageDao queries that filter on DRAFT, QUEUED, FAILED and SYNCED.
 */
package com.talbelix.tjpz.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "local_package")
data class LocalPackageEntity(
    @PrimaryKey val id: String,
    var trackingNo: String?,
    var customerCode: String?,
    var codeAlias: String? = null,
    var customerId: String?,
    var locationCode: String?,
    var remark: String?,
    var status: String,
    val createdAt: Long,
    var updatedAt: Long,
    var syncedAt: Long?,
    var syncMode: String? = null,
    var docNo: String? = null,
    var docType: String? = null,
    var boxNo: String? = null,
    var sizeIn: String? = null,
    var weightLbs: Double? = null
)
