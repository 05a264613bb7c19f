/*
 * Wraps block in execBusy, forwarding the String that execBusy supplies.
 */
package com.talbelix.tjpz.ui.asn

private suspend fun AsnSortViewModel.runAction(block: suspend (String) -> Unit) {
        execBusy { block(it) }
    }
