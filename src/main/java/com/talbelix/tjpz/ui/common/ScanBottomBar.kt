/*
 * Draws the scan screen's bottom bar: a feedback row with the last scan result and an upload-state
 * badge, a divider, then a row with the list, delete-last, capture and done controls. The bar
 * keeps no state of its own, and every action leaves through the callbacks. The enabled flags gate
 * only delete, capture and done. The feedback row collects the ScanEcho, RelayHealth and
 * LanLinkMonitor state flows, plus a pending count that rememberQueuedCount polls from the
 * database every PENDING_POLL_MS. PendingBadge picks the badge text and colours from that count
 * and the health state, and HealthBadge only paints them.
 */
package com.talbelix.tjpz.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talbelix.tjpz.TjpzApp
import com.talbelix.tjpz.data.remote.RelayHealth
import com.talbelix.tjpz.ui.theme.TjpzLine
import com.talbelix.tjpz.ui.theme.TjpzMuted
import com.talbelix.tjpz.ui.theme.TjpzRed

/**
 * Delay between pending-count queries in rememberQueuedCount, so the badge can lag the database by
 * up to about three seconds.
 */
private const val PENDING_POLL_MS = 3000L

// 绿/橙：状态与徽标色。
private val FxOkGreen = Color(0xFF1A7F37)
/**
 * Amber is used only for the unpaired badge. Green is used for an OK scan echo and for the synced
 * badge.
 */
private val FxWarnAmber = Color(0xFFB45309)

/**
 * 底部常驻条：列表 / 删除上一条 / 拍照 / 完成。
 * 上层为 [FeedbackRow]（上一扫结果 + 待上传徽标），分割线下为按钮行；按钮行避让导航条。
 */
@Composable
fun ScanBottomBar(
    onRecords: () -> Unit,
    onDelete: () -> Unit,
    onCapture: () -> Unit,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
    deleteEnabled: Boolean = true,
    captureEnabled: Boolean = true,
    doneEnabled: Boolean = true,
    doneText: String = "完 成",
) {
    Surface(modifier = modifier, shadowElevation = 8.dp) {
        Column {
            FeedbackRow()
            HorizontalDivider(color = TjpzLine)
            // The three groups are overlaid in one Box and placed with align, so the capture
            // button stays centred however wide the left and right groups are. Navigation-bar
            // insets are applied only here, which keeps the feedback row unpadded.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 10.dp, vertical = 8.dp),
            ) {
                // 左：列表 + 删除上一条，都贴左中排
                Row(
                    modifier = Modifier.align(Alignment.CenterStart),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The list entry takes no enabled flag, so it can always be clicked.
                    Column(
                        modifier = Modifier.clickable(onClick = onRecords).padding(6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(
                            Icons.AutoMirrored.Filled.ListAlt,
                            contentDescription = "记录",
                            modifier = Modifier.size(26.dp),
                            tint = Color(0xFF5C6BC0),
                        )
                        Text("列表", fontSize = 11.sp)
                    }
                    Spacer(Modifier.width(6.dp))
                    Button(
                        onClick = onDelete,
                        enabled = deleteEnabled,
                        modifier = Modifier.width(66.dp).height(44.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF6B7280)),
                        contentPadding = PaddingValues(0.dp),
                    ) { Text("删除上一条", fontSize = 11.sp, lineHeight = 12.sp) }
                }
                // 中：拍照（居中）
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .clickable(enabled = captureEnabled, onClick = onCapture)
                        .semantics { contentDescription = "拍照" }
                        .padding(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // This circle has no content and no click handler. The click belongs to the
                    // parent Column, so a disabled capture shows only as the grey colour, with
                    // clickable(enabled = false) dropping the tap.
                    Surface(
                        modifier = Modifier.size(52.dp),
                        shape = CircleShape,
                        color = if (captureEnabled) TjpzRed else Color(0xFFB0B7C3),
                    ) {}
                }
                // 右：完成 —— 按钮整体贴右中排(align CenterEnd)，不是只右对齐文字。
                Button(
                    onClick = onDone,
                    enabled = doneEnabled,
                    modifier = Modifier.align(Alignment.CenterEnd).width(92.dp).height(46.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = TjpzRed),
                    contentPadding = PaddingValues(0.dp),
                ) { Text(doneText, color = Color.White, fontSize = 12.sp, lineHeight = 13.sp) }
            }
        }
    }
}

/**
 * 反馈行：上一扫的文字（按结果着色，单行省略），右侧为待上传/同步徽标（局域网断开时隐藏）。
 */
@Composable
private fun FeedbackRow() {
    // Echo may be null before any scan. It then shows "—" in the muted colour.
    val echo by ScanEcho.state.collectAsState()
    // The count stays null until the first query finishes. It is also null when the app object is
    // not TjpzApp or when the last query threw.
    val pending by rememberQueuedCount()
    // 健康态决定徽标：未配对时显示未配对，否则看积压。
    val health by RelayHealth.state.collectAsState()
    // 局域网断开时不显示待上传徽标。
    val lanState by com.talbelix.tjpz.data.repository.LanLinkMonitor.state.collectAsState()
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("上一扫", color = TjpzMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(8.dp))
        val echoText = echo?.text ?: "—"
        // Kinds other than OK and ERROR, and a null echo, fall back to the muted colour.
        val echoColor = when (echo?.kind) {
            SoundFx.Kind.OK -> FxOkGreen
            SoundFx.Kind.ERROR -> TjpzRed
            else -> TjpzMuted
        }
        // weight(1f) gives the echo all width the badge doesn't need, so a long text is cut with
        // an ellipsis on one line instead of pushing the badge off the row.
        Text(
            echoText,
            modifier = Modifier.weight(1f),
            color = echoColor,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Spacer(Modifier.width(8.dp))
        // Any LAN state other than DISCONNECTED shows the badge, including states in which health
        // is unpaired.
        if (lanState != com.talbelix.tjpz.data.repository.LanLinkMonitor.State.DISCONNECTED) {
            PendingBadge(pending, health)
        }
    }
}

@Composable
private fun PendingBadge(n: Int?, health: com.talbelix.tjpz.data.remote.RelayHealth.State) {
    // A null count hides the badge completely, even when health is UNPAIRED, because this check
    // runs first.
    if (n == null) return
    // Unpaired wins over the backlog. With 5 queued and UNPAIRED, the badge reads 未配对, not 待上传 5.
    if (health == com.talbelix.tjpz.data.remote.RelayHealth.State.UNPAIRED) {
        HealthBadge("未配对", FxWarnAmber, FxWarnAmber.copy(alpha = 0.14f))
        return
    }
    // For example, n = 3 gives "待上传 3" in white on red, and n = 0 gives "已同步" in green on a light
    // green fill.
    val active = n > 0
    HealthBadge(
        text = if (active) "待上传 $n" else "已同步",
        fg = if (active) Color.White else FxOkGreen,
        bg = if (active) TjpzRed else FxOkGreen.copy(alpha = 0.12f),
    )
}

@Composable
private fun HealthBadge(text: String, fg: Color, bg: Color) {
    Box(
        modifier = Modifier
            .background(bg, RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    ) {
        Text(text, color = fg, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/** 待上传数轮询（每 3s 查一次数据库，查询失败时为 null） */
@Composable
private fun rememberQueuedCount(): androidx.compose.runtime.State<Int?> {
    val context = LocalContext.current
    val app = remember(context) { context.applicationContext as? TjpzApp }
    // Keyed on app, so the loop restarts if the application object changes. The coroutine is
    // cancelled when the bar leaves composition, which is the only way the endless loop stops.
    return produceState<Int?>(null, app) {
        // Without a TjpzApp the value stays null for good, so the badge never appears.
        if (app == null) return@produceState
        while (true) {
            // The count is the size of the full queued() result. A failing query sets null for
            // that cycle and hides the badge until the next successful poll.
            value = runCatching { app.database().packageDao().queued().size }.getOrNull()
            // The delay comes after the query, so the first count loads at once. The real period
            // is PENDING_POLL_MS plus the query time.
            kotlinx.coroutines.delay(PENDING_POLL_MS)
        }
    }
}
