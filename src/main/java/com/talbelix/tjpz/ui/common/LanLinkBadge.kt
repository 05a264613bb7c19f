/*
 * Shows the LAN link as a badge by collecting LanLinkMonitor.state; only CONNECTED shows green, so
 * any other state, including the one before the first probe, shows disconnected.
 */
package com.talbelix.tjpz.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import com.talbelix.tjpz.data.repository.LanLinkMonitor

/**
 * 顶栏连接徽标：PDA 与中转的局域网连接，「连接正常 / 连接断开」两态（首轮探测前按断开显示）。
 */
@Composable
fun LanLinkBadge() {
    val state by LanLinkMonitor.state.collectAsState()
    if (state == LanLinkMonitor.State.CONNECTED) StateBadge("连接正常", Color(0xFF1A7F37))
    else StateBadge("连接断开", Color(0xFFD32F2F))
}
