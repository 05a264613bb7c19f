package com.talbelix.tjpz.data.remote

/** 到货扫描（ASN）业务码（中转信封 code；非 0 → [AsnOutcome.Fail]）。 */
object AsnCode {
    /** 参数错误。 */
    const val PARAM = 40000

    /** 批次不存在。 */
    const val BATCH_NOT_FOUND = 40401

    /** 盒子不存在。 */
    const val BOX_NOT_FOUND = 40400

    /** 非同一客户。 */
    const val NOT_SAME_CUSTOMER = 40900

    /** 单据不在本批次。 */
    const val DOC_NOT_IN_BATCH = 40901

    /** 须先扫盒码。 */
    const val NEED_BOX_SCAN = 40902

    /** 须先扫盒码再提交。 */
    const val NEED_BOX_SCAN_COMMIT = 40903

    /** 盒无记录。 */
    const val BOX_NO_RECORD = 40904

    /** 盒已被占用。 */
    const val BOX_HELD = 40905

    /** 落货失败。 */
    const val FLUSH_FAILED = 50000

    /** 不可达 / 解码失败 */
    const val UNREACHABLE = -1
}
