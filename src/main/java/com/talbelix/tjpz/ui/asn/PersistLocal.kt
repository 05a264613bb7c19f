/*
 * Saves the current state of a box as a QUEUED asn package and replaces its item rows. The id
 * comes from resolvePkgForBox, or else from ensureDraftPackage. The package row is then updated,
 * or created when missing. Blank doc, customer and location values are stored as null, and
 * localPkgId is cleared at the end.
 */
package com.talbelix.tjpz.ui.asn

import com.talbelix.tjpz.data.local.BoxMediaHelper
import com.talbelix.tjpz.data.local.LocalItemEntity
import com.talbelix.tjpz.data.local.LocalPackageEntity
import java.util.UUID

private suspend fun AsnSortViewModel.persistLocal(s: AsnSortViewModel.UiState) {
        // A blank box number saves nothing.
        val boxNo = s.curBoxNo.takeIf { it.isNotBlank() } ?: return
        val now = System.currentTimeMillis()
        val pid = resolvePkgForBox("asn", boxNo) ?: BoxMediaHelper.ensureDraftPackage(
            db, null, "asn",
            s.curDocNo?.takeIf { it.isNotBlank() },
            boxNo,
            s.customerCode?.takeIf { it.isNotBlank() },
            null,
            s.curLocation?.takeIf { it.isNotBlank() }
        )
        val existing = db.packageDao().getById(pid)
        // If getById returns no row for pid, the else branch creates one under that same id.
        if (existing != null) {
            existing.docNo = s.curDocNo?.takeIf { it.isNotBlank() }
            existing.boxNo = boxNo
            existing.customerCode = s.customerCode?.takeIf { it.isNotBlank() }
            existing.locationCode = s.curLocation?.takeIf { it.isNotBlank() }
            existing.status = "QUEUED"
            existing.updatedAt = now
            db.packageDao().upsert(existing)
        } else {
            db.packageDao().upsert(
                LocalPackageEntity(
                    id = pid,
                    customerCode = s.customerCode?.takeIf { it.isNotBlank() },
                    locationCode = s.curLocation?.takeIf { it.isNotBlank() },
                    docType = "asn",
                    docNo = s.curDocNo?.takeIf { it.isNotBlank() },
                    boxNo = boxNo, status = "QUEUED",
                    createdAt = now, updatedAt = now
                )
            )
        }
        // Existing items are deleted first, so the stored rows match curItems exactly.
        db.itemDao().byPackage(pid).forEach { db.itemDao().deleteById(it.id) }
        // Each row gets a fresh UUID, and seq starts at 1, so three rows get 1, 2 and 3.
        s.curItems.forEachIndexed { i, row ->
            db.itemDao().upsert(
                LocalItemEntity(
                    id = UUID.randomUUID().toString(),
                    packageId = pid, sku = row.sku, qty = row.qty,
                    seq = i + 1, locationCode = row.locationCode
                )
            )
        }
        localPkgId = null
    }
