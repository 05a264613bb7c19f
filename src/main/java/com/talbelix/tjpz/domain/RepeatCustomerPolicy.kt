/*
 * Locks the customer code only in repeat mode with a carried non-blank code.
 */
package com.talbelix.tjpz.domain

object RepeatCustomerPolicy {

    /** 回头客模式下已带入客户码时锁定；否则放开。 */
    fun isCustomerCodeLocked(repeatMode: Boolean, carriedCustomerCode: String?): Boolean =
        repeatMode && !carriedCustomerCode.isNullOrBlank()
}
