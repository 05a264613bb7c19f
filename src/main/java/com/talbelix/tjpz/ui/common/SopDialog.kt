/*
 * Shows the work-procedure guide as a scrollable overlay dialog. A fixed list of titled sections
 * is built on each composition and laid out top to bottom inside OverlayDialog, with one
 * acknowledgement button in the footer. The caller's onDismiss is handed both to OverlayDialog and
 * to that button. Apart from the scroll position remembered by rememberScrollState, nothing here
 * holds state. Showing or hiding the dialog is therefore up to the caller, which must stop
 * composing SopDialog inside onDismiss for the dialog to close.
 */
package com.talbelix.tjpz.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talbelix.tjpz.ui.theme.TjpzRed

/** 作业 SOP 说明弹窗：按业务分节展示操作规范。 */
@Composable
fun SopDialog(onDismiss: () -> Unit) {
    // Each entry pairs a section heading with its body text, and list order is on-screen order, so
    // a new section appears exactly where it is inserted. The list is a plain local value, not
    // remembered, so it is rebuilt on every recomposition. Each body is one string concatenated
    // with +, and line breaks exist only where an explicit \n is written. For example, the pairing
    // section's two troubleshooting sentences are joined without \n, so they render as one
    // continuous line. Emoji and separator runs are ordinary characters in the string.
    val sections = listOf(
        "🔴 扫描枪设置（置顶必读）" to
            "扫描枪必须使用 **Standard 模式**，⛔ 不要用 **Keyboard（键盘模拟）模式**——逐键模拟会吃字、掉字，单号识别出错、作业反复报错。\n" +
            "设置路径：设置 → Honeywell Settings → Scanning → Internal Scanner → Default Profile → Data Processing Settings；\n" +
            "· Wedge Method = **Standard**；\n" +
            "· Wedge as keys 保留默认 **9,10,13**（⛔ 勿清空——回车自动提交依赖它）。\n" +
            "📌 蓝牙 HID 枪 / 相机扫描不经过此设置；换新设备 / 新枪或扫描异常时，先核对此项。",
        "一、配对与登录" to
            "配对流程**不需要输入任何密钥**：\n" +
            "1. 在**中转电脑**的状态面板点「配对 PDA」（2 分钟内有效）；\n" +
            "2. 确保本机与中转处于**同一网络**，打开 APP 即自动配对并登录；\n" +
            "3. 配对成功后本机自动绑定，之后打开软件自动登录。\n" +
            "若提示配对失败：先确认中转面板的「配对 PDA」是否已点、本机是否连上该中转的 WiFi；" +
            "仍不行请联系管理员（换绑/释放绑定由客服端「员工账号」页操作）。\n" +
            "⚠️ 设备被客服「**释放绑定**」后**不能再登录/配对**（提示「已被释放」）——须**卸载重装 APP**恢复新机状态后再配对。",
        "二、退件流程（三种场景）" to
            "退件作业 = 一页四个扫描框（客户代码 / 库位号 / 快递单号 / SKU），按现场三种场景组合扫描后点「完成」。\n" +
            "━━━━ 场景一 · 卸货上架两段式 ━━━\n" +
            "适用：卸货区先收包裹、稍后再拉去上架。\n" +
            "① 卸货：扫「客户代码 + 快递单号」→ 点「完成」⇒ 系统列表建行（此时还没有 SKU 明细）；\n" +
            "② 上架：拉到货架后扫「库位号 + 快递单号 + SKU」→ 点「完成」⇒ 同单号**自动合并**进卸货那箱（不新建行），SKU 与库位视为**补充数据**填入；\n" +
            "③ 整箱无 SKU 的件：扫「库位号 + 快递单号」→ 点「完成」⇒ 只补箱级库位，SKU 行留空（后续补扫 SKU 再填）；\n" +
            "④ 兜底：卸货漏扫客户只扫了「库位号 + 快递单号 + SKU」也会先建行（客户留空），之后补扫「客户代码 + 快递单号」客户自动补上。\n" +
            "━━━━ 场景二 · 全流程（默认，卸货后直接上架）━━━\n" +
            "适用：包裹卸货后**直接**在上架区处理（最常见）。\n" +
            "一次扫齐「客户代码 + 库位号 + 快递单号 + SKU」→ 点「完成」⇒ 一次成型，无需二次扫描。\n" +
            "━━━━ 场景三 · 集中处理（中转箱核销）━━━\n" +
            "适用：大促/大批量时先在集中区把包裹 SKU 全扫出来放进**中转箱**，中转箱装满再整箱拉去上架。\n" +
            "① 集中处理：扫「客户代码 + 快递单号 + SKU」（**不扫库位**）→ 点「完成」⇒ 包裹正常建行、**库位留空**，实件放入中转箱；\n" +
            "② 中转箱上架：拉去货架后，逐件扫「**库位号 + SKU**」⇒ 系统后台**自动核销**——把库位填到系统里缺库位的同 SKU 上（同仓、未推送未锁定、登记最早优先；跨包裹自动拆分；同 SKU 同库位多件自动合并计数）；\n" +
            "③ 核销完的（SKU×库位）数量归零后，客服端「核销列表」里该行自动消失；没核销完的数量留在「核销列表」（挂账），可筛选追踪；\n" +
            "④ 核销作业面识别：顶部常驻红字「**注意！核销流程**」——此状态**不允许拍摄**（照片无处落脚）；\n" +
            "⑤ 换库位连续作业：核销中扫**新库位号** ⇒ 当前作业面自动完成并开新库位作业面（无需手动点完成）；\n" +
            "⑤bis **先扫 SKU 后扫库位（核销补充）**：核销作业面里若先扫了 SKU（一行或多行、还没扫库位），随后扫库位号 ⇒ 该库位**立即视为补充**、填入所有**缺库位**的 SKU 行（**不触发完成**，顶部保持「注意！核销流程」）；**只有「库位变更」（已有库位再扫不同库位）才自动完成**。此后可点「完成」、继续扫 SKU、或扫新库位号自动完成；继续扫客户代码/快递单号 ⇒ 按既有设计**退出核销流程**；\n" +
            "⑥ 误扫纠正：核销中误扫单号/客户代码 ⇒ 自动退出核销状态（顶部提示消失），按常规流程继续即可。\n" +
            "━━━━ 完成规则（五元素合法组合）━━━━\n" +
            "点「完成」时系统校验当前箱内容：\n" +
            "· **快递单号必须搭配客户代码或库位号**（三者中至少有单号+其一）；\n" +
            "· **无单号时**仅「库位号 + SKU」（即场景三核销）可以完成；\n" +
            "· 照片/视频在三种场景里都是**附加值**（需要就拍、不需要就不拍）；\n" +
            "· 其余组合点「完成」会被拦截并提示原因（照提示补扫对应项即可）。\n" +
            "━━━━ 库位新规 ━━━\n" +
            "· 箱内有 SKU 时，库位记在**各 SKU 行**上；**整箱只有 1 行 SKU** 时最后生效库位**同时记在该行与箱级**（同值；便于「中转 / 记录列表」的箱级库位列正常显示）；**多行箱、核销流程口径不变**；只有**整箱无 SKU** 时库位才记箱级；\n" +
            "· **先扫 SKU 再扫库位不会回填已扫的行** —— 库位只对之后扫的 SKU 生效（已扫行保持原状；⚠️ **核销作业面例外**，见场景三⑤bis）；\n" +
            "· 一箱多库位：换扫新库位后，旧行保持旧库位、之后扫的 SKU 挂新库位（同 SKU 不同库位会分成两行）。\n" +
            "· **完成时自动兜底**：若「先扫 SKU、最后扫库位、直接完成」，系统会在完成时**自动把最后的库位补到缺库位的 SKU 行**（**仅限单行**；多行见下条；核销作业面还会在顶部闪一句「先扫库位再扫 SKU」提醒，2 秒自动消失）——**不会丢数据、无需重扫**；仍建议按「先库位、后 SKU」的顺序扫。\n" +
            "· **纠错规则**：新箱会**自动带出上一箱的客户代码与库位号**——若**先扫 SKU**（行级带上旧库位）、**最后才扫真实库位**，点「完成」（或扫新单号/改客户代码触发完成）时，**最后扫的库位会替换该行旧库位**（照常上传、不丢数据）；**带出的已上传箱（重复模式）同样适用**；**只扫单号+库位也可以**（客户代码不是必要条件）。**多行箱**：最后扫的库位**不补空行、只挂箱级**兜底 ——⚠️ 这种情况下 **SKU 行库位为空属正常设计**（服务端同口径、不落行级，**不是丢数据**），箱级库位照常显示。扫到与之前**相同**的库位＝误扫、数据不变；库位框**空回车清除**＝正常操作（允许一箱多库位/库位留空），只是「最后动作是清除」时完成不做兜底。另：**杀进程/重开 APP 后进入作业页是空白新页**（不恢复上次未完成数据，防引用失效），照常重扫即可；**未完成就离开会清除本页草稿**（见第八节）。**1 行箱**：替换/补写后行级与箱级**同时保留**最后库位（多行箱只挂箱级、核销流程均不变）。\n" +
            "━━━━ 修改已上传的箱（重复模式）━━━━\n" +
            "扫已上传箱的单号会自动带出原数据供修改（覆盖上传）。**修改后的组合也必须合法**——如果把已上传的箱改成了非法组合（例如删掉了单号/定位），点「完成」会被拦截：选「返回补充数据」继续改，或「取消修改」放弃本次改动（原箱数据不动）。\n" +
            "**带出数据缺客户代码时可直接补扫**（补错可立即重扫修正）；带出数据**已有**客户代码的仍以带出数据为准、本流程不允许改写。",
        "三、箱唛流程" to
            "扫入库单箱唛（含箱号的单号）带出该箱 SKU 明细，逐项核对/上架；「确定上架」= 该箱所属 WMS 标准入库单完成上架。\n" +
            "照片按**箱级**绑定：先扫入箱唛再拍照，照片挂到该箱下。\n" +
            "可点底部「列表」查看本机箱唛记录并继续编辑。",
        "四、入库单分拣" to
            "按批次集中分拣：扫入库单号建立/进入批次，连续扫 SKU 计数（界面以「已扫 / 总数」如 2/78 呈现），扫满即完成该单分拣。\n" +
            "照片同样按**箱级**绑定到入库单号 + 箱号；「完成」后数据入上传队列。\n" +
            "可点底部「列表」回看本机分拣批次记录。",
        "五、FBA 装箱" to
            "扫 FBA 单号（FD- 开头）→ 扫箱号 → 手工输入尺寸（英寸，格式 长-宽-高，如 12-12-12）与重量（Lbs）→ 逐项扫 SKU 装箱。\n" +
            "照片按**箱级**绑定到装箱号；「完成」后数据入上传队列，供客服端导出 FBA 单列表使用。\n" +
            "可点底部「列表」回看本机装箱记录。",
        "六、PDA 把枪操作" to
            "把枪扫码即输入并自动回车提交，连续扫描无需点屏幕。\n" +
            "如扫描时软键盘弹出遮挡画面：点框提交后软键盘会自动收起。",
        "七、快递单号自动截取" to
            "PDA 扫描一律**上传完整单号**（本机不截取）；截取由**系统后台**按客服端「快递单号截取」栏目配置的规则自动生成主单号（如 34 位 USPS 取后 22 位、FedEx 取后 12 位；30 位老版面单按规则取尾）。\n" +
            "列表「快递单号」短于面单印刷**属系统规则，不是扫错、无需重扫**；「扫描快递单号」保留你扫的完整原串。\n" +
            "此外：单号长度须在 13~40 位之间——过短/过长会「不予录入」并顶部提示（核对实物面单后重扫）。",
        "八、数据上传与清理" to
            "登记完成的数据先存本机，连上中转后自动上传（**中转是唯一上传通道**，断网不丢数据）。可在各业务页的「记录列表」查看每个箱的上传状态。\n" +
            "**离开页面会清除未完成草稿（v0.7.65）**：返回箭头 / 系统返回键 / 点「列表」离开作业页时，先弹「离开当前页将清除本页草稿数据 → 确认离开 / 继续操作」；确认后清除本页未完成的 SKU/照片（空白页不弹、静默清）。**拍照页返回、锁屏、切后台不算离开**，不会被清。**已上传/待上传的数据不会被清**。「重复模式（修改已上传箱）」改完不点「完成」就离开＝本次修改被丢弃、恢复到上次上传状态。杀进程残留草稿由下次启动自动清扫。\n" +
            "**顶栏连接状态**：四页顶栏右上角显示「连接正常 / 连接断开」两态——判据是 **PDA 与中转的局域网连接**（约 5 秒更新；恢复几秒内变绿、断网最坏约 7 秒变红；中转能否连服务器与此无关）；**连接断开时底栏不显示待同步数量**（恢复后几秒级会自动传完）。\n" +
            "已同步超过 3 天的箱会自动整箱清理（SKU+照片一起删除，不影响服务器数据），请及时完成拍照上传。",
        "九、笔记本离线作业（无 WiFi 仓库）" to
            "仓库深处无 WiFi 时：笔记本插网线并开 Win11「移动热点」共享以太网，本机连该热点（网关恒 192.168.137.1）。\n" +
            "去程：中转面板「局域网 IP」改为 192.168.137.1 保存 ⇒ 本机秒级自动跟随换址（无需手动改）；拔网线进仓即可离线作业——扫描照常进中转队列，断网不耗重试次数。\n" +
            "回程：笔记本插回网线、中转 IP 改回仓库网段，本机连回仓库 WiFi ⇒ 约 1 分钟内自动换址自愈；复网后队列秒级补传。\n" +
            "⛔ 需本机 ≥ v0.7.43 且中转 ≥ 0.3.43（旧版无跟随/自愈，换网须重新配对）；回仓后确认待上传队列清零再收工。",
        "十、常见问题" to
            "· 单号重复：弹窗提示已有历史箱，选择「继续补充」沿用旧箱数据，或按提示新建；\n" +
            "· 输错想删：点输入框全选后按退格清除；\n" +
            "· **没点「完成」就返回/点列表**：离开＝清除本页草稿（会弹「确认离开/继续操作」）；**重复箱（改已上传箱）改完未点完成就离开 = 本次修改被丢弃**；拍照页返回/锁屏不算离开；\n" +
            "· **「清除」键 / 记录列表删除不会删除服务端已上传数据**（只清本机作业面/草稿）；\n" +
            "· 照片想重拍：在箱内明细删除照片后重拍；\n" +
            "· 拍照后提示「媒体损坏需重拍」：照片/视频已损坏、系统已**自动丢弃**（不会上传、不占存储），**直接重拍即可**；\n" +
            "· 无法登录 / 配对失败：先确认中转面板已点「配对 PDA」且本机与中转同一网络；仍不行联系管理员（⚠️ 设备被「**释放绑定**」后不能直接重新配对，须**卸载重装 APP** 后再配对）。",
    )

    // Title, body and footer are passed as composable lambdas. The title caption is its own
    // literal and does not come from the sections list. In the body column, verticalScroll comes
    // before padding, so the 4dp end padding belongs to the scrolled content and moves with it.
    // Content is anchored top and start, so short text sits in the upper left rather than centred.
    OverlayDialog(
        onDismiss = onDismiss,
        title = { HeaderCaption("作业 SOP 说明 · v2") },
        body = {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(end = 4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Each Pair destructures into heading and text, and every section emits the same
                // four children: a heading, a 4dp gap, the body, and a 12dp gap. With the eleven
                // entries above, the column holds 44 children. Adding a section adds four
                // children, and reordering the list reorders the dialog with no other change
                // needed. Headings use the bold small-title style in TjpzRed, which matches the
                // footer button colour.
                sections.forEach { (title, body) ->
                    Text(
                        title,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                        color = TjpzRed,
                    )
                    // The small 4dp gap keeps each heading visually attached to its own body text,
                    // rather than floating between two sections.
                    Spacer(Modifier.height(4.dp))
                    // Body text is rendered with the bodySmall style and no character limit, so a
                    // long section simply adds height that the scroll container absorbs. Any
                    // formatting marks written inside the strings are passed through to Text as
                    // plain characters.
                    Text(
                        body,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The 12dp spacer follows every body, including the last section's. The column
                    // therefore ends with 12dp of blank space above the footer, and section
                    // separation comes only from these spacers, not from any divider.
                    Spacer(Modifier.height(12.dp))
                }
            }
        },
        footer = {
            Button(
                onClick = onDismiss,
                colors = ButtonDefaults.buttonColors(containerColor = TjpzRed),
            ) { Text("知道了") }
        },
    )
}
