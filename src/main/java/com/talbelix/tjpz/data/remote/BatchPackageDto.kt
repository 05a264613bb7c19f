/*
 * Carries one package's fields; tracking_no and remark must be passed, even as null, while the
 * rest default to null.
 */
package com.talbelix.tjpz.data.remote

data class BatchPackageDto(
    val tracking_no: String?,
    val remark: String?,
    val location_code: String? = null,
    val mode: String? = null,
    val doc_no: String? = null,
    val doc_type: String? = null,
    val box_no: String? = null,
    val size_in: String? = null,
    val weight_lbs: Double? = null,
)
