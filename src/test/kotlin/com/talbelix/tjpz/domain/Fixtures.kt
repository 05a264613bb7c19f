/*
 * Shared builders for the domain tests. Every package has id "p1" and status QUEUED, every item
 * and media row points to it, and media default to PHOTO, taken at 0, lasting 2500 ms. Tests
 * therefore change only the fields they pass.
 */
package com.talbelix.tjpz.domain

import com.talbelix.tjpz.data.local.LocalItemEntity
import com.talbelix.tjpz.data.local.LocalMediaEntity
import com.talbelix.tjpz.data.local.LocalPackageEntity

fun pkg(tracking: String? = null, customer: String? = null, location: String? = null, docType: String? = null) =
    LocalPackageEntity(id = "p1", trackingNo = tracking, customerCode = customer, customerId = null, locationCode = location,
        remark = null, status = "QUEUED", createdAt = 0, updatedAt = 0, syncedAt = null, docType = docType)

/**
 * The SKU defaults to "S-" plus the id, so SKUs differ unless a test sets them equal.
 */
fun item(id: String, seq: Int = 0, location: String? = null, qty: Int = 1, sku: String = "S-$id") =
    LocalItemEntity(id = id, packageId = "p1", sku = sku, qty = qty, seq = seq, remark = null, locationCode = location)

/**
 * The file path is built from the id, which keeps each media row's file distinct.
 */
fun media(id: String, seq: Int, itemId: String? = null, type: String = "PHOTO") =
    LocalMediaEntity(id = id, packageId = "p1", itemId = itemId, type = type, filePath = "/m/$id", remark = null,
        takenAt = 0, durationMs = 2500, fileSize = 10, synced = false, syncedAt = null, seq = seq)
