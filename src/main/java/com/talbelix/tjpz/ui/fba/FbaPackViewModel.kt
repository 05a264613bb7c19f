package com.talbelix.tjpz.ui.fba

import androidx.lifecycle.ViewModel
import com.talbelix.tjpz.data.local.BoxMediaHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FbaPackViewModel : ViewModel() {
    /**
     * Removes a stale local DRAFT package, given by its slot id or, failing that, by an unsynced box no.
     * The package is deleted only if it is still a DRAFT; errors are swallowed.
     */
    suspend fun dropLocalDraft(slot: String?, boxNo: String) = withContext<Unit>(Dispatchers.IO) {
        runCatching {
            // A non-null slot wins even if the box no. is set; a blank box no. means nothing is
            // looked up or dropped.
            val idToDrop = slot ?: boxNo.takeIf { it.isNotBlank() }?.let { bn ->
                db.packageDao().findUnsyncedByBox("fba", bn)?.id
            }
            if (idToDrop != null) {
                // Re-read the status so a package that has left DRAFT is kept.
                val now = db.packageDao().getById(idToDrop)
                if (now != null && now.status == "DRAFT") {
                    BoxMediaHelper.deletePackageWithFiles(db, idToDrop)
                }
            }
        }
    }
}
