/*
 * Holds one immutable snapshot of the package registration screen: the package being built with
 * its items and media, which field the scanner fills, the customer and location inputs with their
 * lock flags, echoes of the last scans, and any pending toast, alert, dialog or notice. Every
 * field has a default, so a no-argument instance is a blank screen, and because all fields are
 * vals, any change needs a new instance, such as one from the data class copy.
 */
package com.talbelix.tjpz.ui.register

import com.talbelix.tjpz.data.local.LocalItemEntity
import com.talbelix.tjpz.data.local.LocalMediaEntity
import com.talbelix.tjpz.data.local.LocalPackageEntity
import com.talbelix.tjpz.data.local.PdaAlertRule
import com.talbelix.tjpz.domain.CustomerCandidate
import com.talbelix.tjpz.ui.common.SoundFx

/**
 * The reconcileFlow check is recomputed on every read. For example, a package with a null customer
 * code, a blank tracking number, location "A1" and one item gives true, while a null package, any
 * customer code or an empty item list gives false.
 */
data class RegisterUiState(
    val currentPkg: LocalPackageEntity? = null,
    val items: List<LocalItemEntity> = emptyList(),
    val media: List<LocalMediaEntity> = emptyList(),
    val scanTarget: ScanTarget = ScanTarget.TRACKING,
    val customerCode: String = "",
    val customerLocked: Boolean = false,
    val customerLockCode: String? = null,
    val locationCode: String = "",
    val locationLocked: Boolean = false,
    val locationLockCode: String? = null,
    val trackingInput: String = "",
    val skuInput: String = "",
    val customerSuggestions: List<CustomerCandidate> = emptyList(),
    val alertRules: List<PdaAlertRule> = emptyList(),
    val echoCustomerCode: String = "",
    val echoLocationCode: String = "",
    val echoTrackingNo: String = "",
    val echoSku: String = "",
    val lastScanWasLocation: Boolean = false,
    val toast: String? = null,
    val toastKind: SoundFx.Kind = SoundFx.Kind.NONE,
    val customerAlertMessage: String? = null,
    val scanAlertMessage: String? = null,
    val topNotice: String? = null,
    val transientNotice: String? = null,
    val repeatMode: Boolean = false,
    val carriedCustomerCode: String? = null,
    val snapshot: String = "",
    val overwriteDialog: String? = null,
    val emptyConfirmDialog: Boolean = false,
    /** 完成被拦截（当前箱内容组合不合法） */
    val completeBlocked: Boolean = false,
    /** 重复模式下服务器已处理的单号 */
    val duplicateTrackingNo: String? = null,
    val leaveConfirmVisible: Boolean = false,
    val leaveConfirmMessage: String = "离开当前页将清除本页草稿数据",
    /** 同步提示 */
    val syncInfo: String = ""
) {
    /** 是否处于纯库位对账流：包裹无客户、无单号，但已有库位和明细。 */
    val reconcileFlow: Boolean
        get() = currentPkg != null &&
            currentPkg.customerCode.isNullOrBlank() &&
            currentPkg.trackingNo.isNullOrBlank() &&
            locationCode.isNotBlank() &&
            items.isNotEmpty()
}
