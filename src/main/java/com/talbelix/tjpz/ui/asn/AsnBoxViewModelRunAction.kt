package com.talbelix.tjpz.ui.asn

/** 把动作包装成以传入参数调用 [block] 的挂起函数 */
internal fun runAction(block: suspend (String) -> Unit): suspend (String) -> Unit = { block(it) }
