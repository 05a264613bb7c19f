/*
 * Navigation route strings, with a builder that fills the docType placeholder in BIZ_RECORDS.
 */
package com.talbelix.tjpz.ui

object Routes {
    /**
     * Same value as LOGIN, so both name one route.
     */
    const val START = "login"

    const val LOGIN = "login"
    const val REGISTER = "register"

    const val HOME = "home"
    const val FBA = "fba"
    const val ASN_BOX = "asn/box"
    const val ASN_SORT = "asn/sort"
    const val RECORDS = "records"
    const val BIZ_RECORDS = "bizrecords/{docType}"

    fun bizRecords(docType: String) = "bizrecords/${docType}"

    /** 是否配置相关页面 */
    fun isConfigPage(route: String?): Boolean {
        return route == LOGIN
    }
}
