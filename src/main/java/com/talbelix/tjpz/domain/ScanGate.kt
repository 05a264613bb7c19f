/*
 * The lock is released when the block returns or throws; calling serialized inside a block
 * suspends forever, since the Mutex is not reentrant.
 */
package com.talbelix.tjpz.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 扫描串行闸：同一时间只执行一个 block，其余排队等待。
 */
class ScanGate {
    private val mutex = Mutex()

    suspend fun <T> serialized(block: suspend () -> T): T = mutex.withLock { block() }
}
