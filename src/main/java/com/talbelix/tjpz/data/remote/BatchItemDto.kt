/*
 * One batch upload entry keyed by client_uuid, with an optional package, SKU items and media.
 */
package com.talbelix.tjpz.data.remote

data class BatchItemDto(
    val client_uuid: String,
    val `package`: BatchPackageDto? = null,
    val package_items: List<BatchSkuDto> = emptyList(),
    val media: List<BatchMediaDto> = emptyList(),
)
