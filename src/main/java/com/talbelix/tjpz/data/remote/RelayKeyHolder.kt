package com.talbelix.tjpz.data.remote

/**
 * X-Relay-Key 缓存（进程级单例）。
 */
object RelayKeyHolder {
    /**
     * Volatile, so request threads see updates made on other threads.
     */
    @Volatile private var cached: String? = null
    fun current(): String? = cached
    /** 保存 trim 后的 key；trim 后为空或 null 视为无 key */
    fun update(key: String?) {
        cached = key?.trim()?.takeIf { it.isNotEmpty() }
    }
}
