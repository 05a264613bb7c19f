/*
 * Renders the home menu: a top bar with a back button, connection warnings taken from
 * HomeViewModel.conn, a refund card, a grouped section with two inbound rows, an FBA card and the
 * build version. While the screen is RESUMED, repeatOnLifecycle runs monitorConnections, which
 * starts the view model's polling loop and stops it in a finally block when the block is cancelled
 * on leaving RESUMED. Every navigation goes through the callbacks passed in. The screen keeps no
 * state of its own beyond the collected conn value.
 */
package com.talbelix.tjpz.ui.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.talbelix.tjpz.BuildConfig
import com.talbelix.tjpz.ui.theme.TjpzLine
import com.talbelix.tjpz.ui.theme.TjpzMuted
import com.talbelix.tjpz.ui.theme.TjpzRed
import com.talbelix.tjpz.ui.theme.TjpzSurface
import kotlinx.coroutines.awaitCancellation

@Composable
fun HomeScreen(
    onOpenRefund: () -> Unit,
    onOpenAsnBox: () -> Unit,
    onOpenAsnSort: () -> Unit,
    onOpenFba: () -> Unit,
    onBackToLogin: () -> Unit = {},
    viewModel: HomeViewModel = viewModel(),
) {
    // Null until the first successful check, and no status lines are drawn until then.
    val conn by viewModel.conn.collectAsState()
    // 页面处于 RESUMED 时周期刷新连接状态
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so a new owner restarts the lifecycle-bound block.
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Each resume starts the ViewModel's poll at once; it runs until the screen leaves RESUMED.
            viewModel.monitorConnections()
        }
    }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Row(
            Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 6.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back arrow calls onBackToLogin, which does nothing by default.
            IconButton(onClick = onBackToLogin) { Text("‹", fontSize = 26.sp) }
            Text("业务模块", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        }
        HorizontalDivider(color = TjpzLine)

        // weight(1f) lets this column take the height below the bar and scroll within it.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 18.dp),
        ) {
            // 连接异常提示：无网络 → 待上传计数 → 未连接中转；中转上传通道单独提示
            conn?.let { c ->
                Spacer(Modifier.height(10.dp))
        // The first match wins. For example, relayOk false, networkOk true and pendingCount 3 show
        // only the pending line. With relayOk true none of these lines appear, and serverOk is
        // never shown.
        when {
                    !c.relayOk && !c.networkOk -> ConnStatusLine("无网络")
                    !c.relayOk && c.pendingCount > 0 -> ConnStatusLine("离线作业：${c.pendingCount} 条待上传")
                    !c.relayOk -> ConnStatusLine("未连接中转")
                }
                // Checked separately, so it can appear together with one of the lines above.
                if (!c.relayUploadOk) ConnStatusLine("中转上传通道异常")
            }

            Spacer(Modifier.height(20.dp))
            Text("业务模块", color = TjpzMuted, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(10.dp))

            ModuleCard(
                title = "退件流程",
                subtitle = "卸货扫描 / 上架扫描 · 拍照录像",
                accent = TjpzRed,
                onClick = onOpenRefund,
            )
            Spacer(Modifier.height(10.dp))
            // The caller supplies the divider between rows; SectionCard only stacks the content
            // inside one bordered surface.
            SectionCard("入库单（上架动作）") {
                ModuleRow("箱唛流程", "扫箱唛带出 SKU · 单箱上架", onClick = onOpenAsnBox)
                HorizontalDivider(modifier = Modifier.padding(vertical = 2.dp), color = TjpzLine)
                ModuleRow("入库单分拣", "批次集中分拣 · 2/78 计数", onClick = onOpenAsnSort)
            }
            Spacer(Modifier.height(10.dp))
            ModuleCard(
                title = "FBA装箱",
                subtitle = "扫 FBA 单号 / 箱号 / 尺寸 / 重量 / SKU",
                accent = Color(0xFF1565C0),
                onClick = onOpenFba,
            )

            Spacer(Modifier.height(22.dp))
            // The version text is taken from BuildConfig.VERSION_NAME at build time.
            Text(
                text = "版本 v${BuildConfig.VERSION_NAME}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.outline,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )
        }
    }
}

/**
 * The whole card is clickable, and the left strip in the accent colour is the only styling that
 * differs between cards.
 */
@Composable
private fun ModuleCard(title: String, subtitle: String, accent: Color, onClick: () -> Unit) {
    Surface(
        shape = RoundedCornerShape(12.dp), color = TjpzSurface,
        border = BorderStroke(1.dp, TjpzLine),
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
    ) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 18.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(5.dp, 34.dp).background(accent, RoundedCornerShape(3.dp)),
            )
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(2.dp))
                Text(subtitle, color = TjpzMuted, style = MaterialTheme.typography.bodySmall)
            }
            Text("›", color = TjpzMuted, style = MaterialTheme.typography.headlineSmall)
        }
    }
}

/** 入库单（上架动作）分组容器：标题 + 内部子模块行 */
@Composable
private fun SectionCard(label: String, content: @Composable () -> Unit) {
    Column {
        Text(label, color = TjpzMuted, style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(bottom = 4.dp))
        Surface(shape = RoundedCornerShape(12.dp), color = TjpzSurface,
            border = BorderStroke(1.dp, TjpzLine), modifier = Modifier.fillMaxWidth()) {
            Column { content() }
        }
    }
}

@Composable
private fun ModuleRow(title: String, subtitle: String, onClick: () -> Unit) {
    // clickable comes before padding, so the padded area is part of the touch target.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(2.dp))
            Text(subtitle, color = TjpzMuted, style = MaterialTheme.typography.bodySmall)
        }
        Text("›", color = TjpzMuted, style = MaterialTheme.typography.headlineSmall)
    }
}

/** 红色加粗的连接状态提示行 */
@Composable
private fun ConnStatusLine(text: String) =
    Text("⚠ $text", color = Color(0xFFD32F2F), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)

/** Runs the connection monitor until the calling coroutine is cancelled. */
private suspend fun HomeViewModel.monitorConnections() {
    // startConnMonitor cancels any earlier loop, so repeated resumes never run two loops at once.
    startConnMonitor()
    // awaitCancellation suspends until repeatOnLifecycle cancels the block on leaving RESUMED, and
    // finally then stops the loop.
    try { awaitCancellation() } finally { stopConnMonitor() }
}
