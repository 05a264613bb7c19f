/*
 * Deletes a local DRAFT package in viewModelScope, taking its id from slot or from an unsynced asn
 * package with this boxNo.
 */
package com.talbelix.tjpz.ui.asn

import androidx.lifecycle.viewModelScope
import com.talbelix.tjpz.data.local.BoxMediaHelper
import kotlinx.coroutines.launch

/** 删本地 DRAFT（按 id，未传时按 boxNo 查未同步的同 type） */
fun AsnBoxViewModel.dropLocalDraft(slot: String?, boxNo: String) {
    viewModelScope.launch {
        runCatching {
            // A blank boxNo with no slot exits without deleting.
            val pid = slot ?: boxNo.takeIf { it.isNotBlank() }?.let {
                db.packageDao().findUnsyncedByBox("asn", it)?.id
            } ?: return@runCatching
            // Packages with any other status are kept.
            db.packageDao().getById(pid)?.takeIf { it.status == "DRAFT" }?.let {
                BoxMediaHelper.deletePackageWithFiles(db, pid)
            }
        }
    }
}
