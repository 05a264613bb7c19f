@file:JvmName("RelayHealthKt")

package com.talbelix.tjpz.data.remote

/** 未配对中转时的提示语 */
const val ASN_MSG_UNPAIRED = "未配对中转，请重新配对 PDA"
