/*
 * Wraps the pending documents in a list that is empty when no value is given.
 */
package com.talbelix.tjpz.data.remote

data class AsnPendingDocsResult(val docs: List<AsnPendingDoc> = emptyList())
