/*
 * Turns one locally stored package, with its items and media, into a sync request, and decides
 * whether the package may be completed. build maps each entity to its DTO and formats times as UTC
 * ISO strings. validateCompletable returns a user-facing message, or null when completion is
 * allowed, and canAutoComplete builds on it after first requiring a tracking number. The mode
 * argument ("append" by default) decides whether a missing location is sent as null or, in
 * "replace" mode, as an empty string.
 */
package com.talbelix.tjpz.domain

import com.talbelix.tjpz.data.local.LocalItemEntity
import com.talbelix.tjpz.data.local.LocalMediaEntity
import com.talbelix.tjpz.data.local.LocalPackageEntity
import com.talbelix.tjpz.data.remote.BatchItemDto
import com.talbelix.tjpz.data.remote.BatchMediaDto
import com.talbelix.tjpz.data.remote.BatchPackageDto
import com.talbelix.tjpz.data.remote.BatchSkuDto
import com.talbelix.tjpz.data.remote.SyncBatchRequest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object BatchBuilder {
    private val UTC = TimeZone.getTimeZone("UTC")
    /**
     * A new SimpleDateFormat is built on each call because that class is not thread-safe. For
     * example, 0 formats as 1970-01-01T00:00:00.000Z.
     */
    fun toIsoUtc(epochMs: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = UTC
        }.format(Date(epochMs))

    fun build(
        pkg: LocalPackageEntity,
        items: List<LocalItemEntity>,
        media: List<LocalMediaEntity>,
        deviceName: String,
        mode: String = "append",
    ): SyncBatchRequest {
        val itemDtos = items.map {
            // location_overwrite is sent as true or as null, never as false.
            BatchSkuDto(
                client_uuid = it.id,
                sku = it.sku,
                qty = it.qty,
                seq = it.seq,
                location_code = when {
                    // Without a docType, only the item's own location is used, and "" is sent in
                    // replace mode only when the package has no location either. With a docType,
                    // the item falls back to the package location, then to "" in replace mode, and
                    // otherwise to null.
                    pkg.docType == null -> it.locationCode
                       ?: if (mode == "replace" && pkg.locationCode == null) "" else null
                    else -> it.locationCode ?: pkg.locationCode
                       ?: if (mode == "replace") "" else null
                },
                remark = it.remark,
                location_overwrite = if (it.locationOverwrite) true else null,
            )
        }
        val mediaDtos = media.map {
            // Only type "VIDEO" becomes "video", and anything else is "photo". Duration is
            // truncated to whole seconds (2500 ms gives 2), and fileSize is narrowed to Int.
            BatchMediaDto(
                it.id,
                it.itemId,
                if (it.type == "VIDEO") "video" else "photo",
                null,
                it.remark,
                toIsoUtc(it.takenAt),
                it.durationMs?.let { ms -> (ms / 1000).toInt() },
                it.fileSize.toInt(),
                it.seq,
            )
        }
        // In replace mode a missing package location becomes "", while in append mode it stays
        // null.
        val pkgDto = BatchPackageDto(
            tracking_no = pkg.trackingNo,
            remark = pkg.remark,
            location_code = if (mode == "replace") pkg.locationCode ?: "" else pkg.locationCode,
            mode = mode,
            doc_no = pkg.docNo,
            doc_type = pkg.docType,
            box_no = pkg.boxNo,
            size_in = pkg.sizeIn,
            weight_lbs = pkg.weightLbs,
        )
        // The request always carries exactly one BatchItemDto, keyed by the package id.
        return SyncBatchRequest(
            deviceName,
            pkg.customerCode,
            pkg.codeAlias,
            listOf(
                BatchItemDto(
                    pkg.id,
                    pkgDto,
                    itemDtos,
                    mediaDtos,
                ),
            ),
        )
    }

    fun validateCompletable(
        pkg: LocalPackageEntity,
        items: List<LocalItemEntity>,
        media: List<LocalMediaEntity>,
    ): String? {
        val hasPt = !pkg.customerCode.isNullOrBlank()
        val hasLoc = !pkg.locationCode.isNullOrBlank()
        val hasTrk = !pkg.trackingNo.isNullOrBlank()
        val hasSku = items.isNotEmpty()
        val hasMedia = media.isNotEmpty()
        // A tracking number together with a customer code or a location is enough, whatever items
        // or media exist.
        if (hasTrk && (hasPt || hasLoc)) return null
        // The other allowed case is a location plus at least one SKU and nothing else. Any media,
        // customer code or tracking number rules this path out.
        if (hasLoc && hasSku && !hasPt && !hasTrk && !hasMedia) return null
        if (!hasPt && !hasLoc && !hasTrk && !hasSku && !hasMedia) {
            return "箱子是空的，请先登记内容"
        }
        // Reached only when a tracking number is present without a customer code or location.
        if (hasTrk) return "快递单号需搭配客户代码或库位号，不能完成"
        return "缺少快递单号，不能完成（仅「库位+SKU」组合可无单号完成）"
    }

    /** 无快递单号为 NO_PACKAGE；可完成为 AUTO_COMPLETE；否则为 EMPTY_CONFIRM。 */
    enum class AutoCompleteDecision {
        NO_PACKAGE,
        AUTO_COMPLETE,
        EMPTY_CONFIRM,
    }

    fun canAutoComplete(
        pkg: LocalPackageEntity,
        items: List<LocalItemEntity>,
        media: List<LocalMediaEntity>,
    ): AutoCompleteDecision {
        // The tracking check comes before validation. With a tracking number, only the pairing
        // checked first can pass, so a tracking number with SKUs alone gives EMPTY_CONFIRM.
        if (pkg.trackingNo.isNullOrBlank()) return AutoCompleteDecision.NO_PACKAGE
        return if (validateCompletable(pkg, items, media) == null) {
            AutoCompleteDecision.AUTO_COMPLETE
        } else {
            AutoCompleteDecision.EMPTY_CONFIRM
        }
    }

    /** 单号重复时用户选择：继续追加 / 登记为新箱子 / 取消。 */
    enum class DuplicateAction { CONTINUE_ADD, REGISTER_NEW, CANCEL }
}
