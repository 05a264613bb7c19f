package com.talbelix.tjpz.ui.asn

/** 分拣的当前扫描目标。 */
private enum class SortScanTarget { CREATE_BOX, BOX, LOCATION }
