/*
 * Declares four scan targets: tracking, SKU, location and customer.
 */
package com.talbelix.tjpz.ui.register

enum class ScanTarget { TRACKING, SKU, LOCATION, CUSTOMER }
