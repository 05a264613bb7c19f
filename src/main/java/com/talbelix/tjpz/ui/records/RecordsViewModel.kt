/*
 * Backs the records list screen: it builds one row per non-draft package with its item, photo and
 * video counts, and holds which row's action menu is open. refresh() is the single place that
 * rebuilds rows; every delete, requeue and sync path ends by calling it so the list matches the
 * database. deleteSynced asks the server first and removes the local package only on certain
 * replies, while delete and discardDraft remove it locally without any network call. All work runs
 * in viewModelScope and ends when the ViewModel is cleared.
 */
package com.talbelix.tjpz.ui.records

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talbelix.tjpz.BuildConfig
import com.talbelix.tjpz.TjpzApp
import com.talbelix.tjpz.data.local.BoxMediaHelper
import com.talbelix.tjpz.data.remote.ApiFactory
import com.talbelix.tjpz.data.remote.ServerApi
import com.talbelix.tjpz.sync.SyncWorker
import com.talbelix.tjpz.ui.common.SoundFx
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class RecordsViewModel(app: Application) : AndroidViewModel(app) {

    private val appContext = getApplication<TjpzApp>()
    private val db get() = appContext.database()
    /**
     * Replaced wholesale by refresh(); starts empty until the first query finishes.
     */
    private val _rows = MutableStateFlow<List<RecordRow>>(emptyList())
    val rows: StateFlow<List<RecordRow>> = _rows

    /** 正在显示操作菜单的包裹 ID */
    private val _rowMenu = MutableStateFlow<String?>(null)
    val rowMenu: StateFlow<String?> = _rowMenu

    fun openRowMenu(pkgId: String) { _rowMenu.value = pkgId }
    fun dismissRowMenu() { _rowMenu.value = null }

    /**
     * Loads the list as soon as the ViewModel is created, so the screen needs no explicit first
     * call.
     */
    init { refresh() }

    /**
     * 删除已同步包裹：联网校验 + 服务端删除，成功后再清本地记录。
     */
    fun deleteSynced(pkgId: String) {
        viewModelScope.launch {
            // A failing connection check gives null and does not block deletion; only a result
            // where both relay and server are down stops it here.
            val conn = runCatching { appContext.syncRepository().checkConnections() }.getOrNull()
            if (conn != null && !conn.relayOk && !conn.serverOk) {
                SoundFx.playError()
                Toast.makeText(
                    getApplication(),
                    "离线状态不能删除，请联网后重试",
                    Toast.LENGTH_SHORT,
                ).show()
                return@launch
            }
            // A new client is built on each call from the stored server base, so a changed server
            // address applies right away.
            val base = appContext.prefs().getServerBase(BuildConfig.DEFAULT_SERVER_BASE)
            val api = ApiFactory.serverRetrofit(base, ApiFactory.authInterceptor())
                .create(ServerApi::class.java)
            var lastError: String? = null
            // Any exception leaves wrap null, which falls through to the else branch, with its
            // message cut to 80 characters.
            val wrap = try {
                api.deleteFromPda(pkgId)
            } catch (e: Exception) {
                lastError = (e.message ?: e.javaClass.simpleName).take(80)
                null
            }
            val result = wrap?.data
            when {
                // Branch order matters: a confirmed server delete or a package the server never
                // received both clear the local copy.
                wrap?.code == 0 && result?.deleted == true -> {
                    SoundFx.playOk()
                    Toast.makeText(getApplication(), "已删除", Toast.LENGTH_SHORT).show()
                    BoxMediaHelper.deletePackageWithFiles(db, pkgId)
                    refresh()
                }
                wrap?.code == 0 && result?.reason == "not_uploaded" -> {
                    BoxMediaHelper.deletePackageWithFiles(db, pkgId)
                    SoundFx.playOk()
                    Toast.makeText(getApplication(), "本地记录已删除", Toast.LENGTH_SHORT).show()
                    refresh()
                }
                // Unlike the first two branches, this one does not check code; a processed package
                // is still removed locally after the long warning.
                result?.reason == "processed" -> {
                    SoundFx.playError()
                    Toast.makeText(
                        getApplication(),
                        result?.message ?: "该包裹已处理，已站内通知客服",
                        Toast.LENGTH_LONG,
                    ).show()
                    BoxMediaHelper.deletePackageWithFiles(db, pkgId)
                    refresh()
                }
                else -> {
                    val msg = lastError
                        ?: wrap?.message
                        ?: "未知原因"
                    SoundFx.playError()
                    Toast.makeText(
                        getApplication(),
                        "删除失败：$msg（已刷新列表）",
                        Toast.LENGTH_LONG,
                    ).show()
                    refresh()
                }
            }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // 当前草稿不在此列表中显示
            val currentId = db.packageDao().latestDraft()?.id
            // 清理超过 10 分钟且没有条目、没有媒体的空白草稿
            val all = db.packageDao().refundOnly()
            // Skips the open draft; removes a draft only if it has no tracking number, no items,
            // no media and is stale.
            all.forEach { pkg ->
                if (pkg.id == currentId) return@forEach
                if (pkg.trackingNo.isNullOrBlank() && pkg.status == "DRAFT") {
                    // The threshold is 600000 ms, so a draft last updated 11 minutes ago counts as
                    // stale and one updated 9 minutes ago does not.
                    val stale = System.currentTimeMillis() - pkg.updatedAt > 10 * 60 * 1000L
                    val items = db.itemDao().byPackage(pkg.id)
                    val media = db.mediaDao().byPackage(pkg.id)
                    if (stale && items.isEmpty() && media.isEmpty()) {
                        BoxMediaHelper.deletePackageWithFiles(db, pkg.id)
                    }
                }
            }
            // Uses the list read before cleanup, but every deleted package had status DRAFT, so
            // this filter drops them anyway.
            val list = all
                .filter { it.id != currentId && it.status != "DRAFT" }
            // A package missing from these maps shows 0; media types other than PHOTO and VIDEO
            // are not counted.
            val itemCounts = db.itemDao().countsByPackage().associate { it.packageId to it.cnt }
            val photoCounts = mutableMapOf<String, Int>()
            val videoCounts = mutableMapOf<String, Int>()
            db.mediaDao().countsByPackage().forEach { row ->
                when (row.type) {
                    "PHOTO" -> photoCounts[row.packageId] = row.cnt
                    "VIDEO" -> videoCounts[row.packageId] = row.cnt
                }
            }
            _rows.value = list.map { pkg ->
                RecordRow(
                    pkg,
                    itemCounts[pkg.id] ?: 0,
                    photoCounts[pkg.id] ?: 0,
                    videoCounts[pkg.id] ?: 0,
                )
            }
        }
    }

    fun syncNow(pkgId: String) {
        viewModelScope.launch {
            SyncWorker.triggerNow(getApplication())
            // The list reloads 3000 ms after the worker is triggered, whether or not the sync has
            // finished by then.
            delay(3000)
            refresh()
        }
    }

    /** 放弃本机草稿（含文件）。 */
    fun discardDraft(pkgId: String) = delete(pkgId)

    /** 待上传的箱重新入队并立即同步。 */
    fun requeue(pkgId: String) {
        viewModelScope.launch {
            // Marks the package complete before syncNow, so the triggered worker can pick it up.
            appContext.syncRepository().completePackage(pkgId)
            syncNow(pkgId)
        }
    }

    fun delete(pkgId: String) {
        viewModelScope.launch {
            // Removes the package and its files locally only, with no server call.
            BoxMediaHelper.deletePackageWithFiles(db, pkgId)
            refresh()
        }
    }
}
