/*
 * Keeps a local database cache of customer codes, customer aliases and alert rules in step with a
 * public server and an optional LAN relay, and answers customer lookups from that cache.
 * refreshAll runs three steps in order: customer codes, then alert rules, then aliases. A failure
 * in one step is swallowed, so the later steps still run. Alias sync is incremental: each page
 * reads the cursor from prefs, writes that page's changes, then saves the returned cursor, so the
 * cursor moves only after a page is written.
 */
package com.talbelix.tjpz.data.repository

import android.content.Context
import com.talbelix.tjpz.BuildConfig
import com.talbelix.tjpz.data.local.AppDatabase
import com.talbelix.tjpz.data.local.CachedCustomerAlias
import com.talbelix.tjpz.data.local.CachedCustomerCode
import com.talbelix.tjpz.data.local.PdaAlertRule
import com.talbelix.tjpz.data.remote.AliasChangeDoc
import com.talbelix.tjpz.data.remote.ApiFactory
import com.talbelix.tjpz.data.remote.AppPrefs
import com.talbelix.tjpz.data.remote.RelayApi
import com.talbelix.tjpz.data.remote.ServerApi
import com.talbelix.tjpz.domain.CustomerCandidate
import com.talbelix.tjpz.domain.CustomerMatcher
import com.talbelix.tjpz.domain.NewYorkClock
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CacheRepository(
    @Suppress("unused") private val context: Context,
    private val db: AppDatabase,
    private val prefs: AppPrefs,
) {
    /**
     * One client per base URL, built on first use by computeIfAbsent so concurrent callers share
     * it; relayApiCache does the same for relay clients.
     */
    private val apiCache = ConcurrentHashMap<String, ServerApi>()
    private val relayApiCache = ConcurrentHashMap<String, RelayApi>()
    // 串行化"拉别名"本身，避免两次并发 refresh 交错写 alias seq；refreshAlertRules 不需要锁。
    private val aliasSyncMutex = Mutex()
    /**
     * One sync run reads at most 50 pages of 200 changes, so 10,000 alias changes; any remainder
     * is picked up by a later sync because the cursor is kept in prefs.
     */
    private val ALIAS_MAX_PAGES = 50
    private val ALIAS_PAGE_LIMIT = 200

    private fun api(base: String): ServerApi = apiCache.computeIfAbsent(base) {
        ApiFactory.serverRetrofit(base, ApiFactory.authInterceptor()).create(ServerApi::class.java)
    }

    private fun relayApi(base: String): RelayApi = relayApiCache.computeIfAbsent(base) {
        ApiFactory.relayRetrofit(base).create(RelayApi::class.java)
    }

    /** 刷新所有缓存（客户码 + 别名 + 告警规则）；别名优先走局域网 relay，客户码只走公网 server。 */
    suspend fun refreshAll(): RefreshResult {
        val base = prefs.getServerBase("https://api.example")
        var customerCount = 0
        // Any exception is swallowed and customerCount stays 0. The old cached customers survive a
        // failure, because clearing happens only after a successful response.
        runCatching {
            val resp = api(base).customerCodes()
            if (resp.code == 0 && resp.data != null) {
                val now = System.currentTimeMillis()
                // Full replace: customers missing from the response are dropped from the cache.
                db.cacheDao().clearCustomers()
                db.cacheDao().upsertCustomers(resp.data.map { CachedCustomerCode(it.code, it.companyName, it.id, now) })
                customerCount = resp.data.size
            }
        }
        val alertsOk = refreshAlertRules()
        // The count is read back from the table, so it is the total of cached rows, not the number
        // written by this refresh; it is 0 when the refresh failed.
        val alertRules = if (alertsOk) db.cacheDao().alertRules().size else 0
        val aliasOk = syncAliases()
        return RefreshResult(customerCount, alertRules, aliases = if (aliasOk) db.cacheDao().aliases().size else 0)
    }

    /** 同步别名：优先 relay `/sync/aliases`，未配置或失败时再走 server aliases/changes。 */
    suspend fun syncAliases(): Boolean {
        // 已有同步在进行中，直接视为成功。
        if (aliasSyncMutex.isLocked) return true
        return aliasSyncMutex.withLock {
            // A blank relay base skips the relay and goes straight to the server.
            val relayBase = prefs.getRelayBase(BuildConfig.DEFAULT_RELAY_BASE)
            // A successful relay pull returns true from withLock and skips the server. If the
            // relay throws, runCatching swallows it and control falls through to the server pull.
            runCatching {
                if (relayBase.isNotBlank()) {
                    pullAliasesFromRelay(relayBase)
                    return@withLock true
                }
            }
            val base = prefs.getServerBase("https://api.example")
            runCatching {
                pullAliasesFromServer(base)
            }.isSuccess
        }
    }

    /** 分页拉取 relay 增量别名（`/sync/aliases`）；含 tombstone（deleted:1）。 */
    private suspend fun pullAliasesFromRelay(relayBase: String) {
        var pages = 0
        while (true) {
            // Read again on each pass, since the previous page stored its nextCursor.
            val since = prefs.getAliasSeq()
            val resp = relayApi(relayBase).aliases(since, ALIAS_PAGE_LIMIT)
            if (!resp.ok) throw IllegalStateException("relay /sync/aliases ok=false")
            applyAliasDocs(resp.docs)
            prefs.setAliasSeq(resp.nextCursor)
            // An empty page also ends the loop, so a hasMore that stays true cannot loop without
            // progress.
            if (!resp.hasMore || resp.docs.isEmpty()) return
            pages++
            if (pages >= ALIAS_MAX_PAGES) return
        }
    }

    /** 分页拉取 server 别名增量（aliases/changes）。 */
    private suspend fun pullAliasesFromServer(base: String) {
        var pages = 0
        while (true) {
            val since = prefs.getAliasSeq()
            val resp = api(base).aliasChanges(since, ALIAS_PAGE_LIMIT)
            // A non-zero code or null data both throw, so syncAliases reports false and this
            // page's cursor is not saved.
            val data = if (resp.code == 0) resp.data else null
            if (data == null) throw IllegalStateException("server aliases/changes code=${resp.code}")
            applyAliasDocs(data.docs)
            prefs.setAliasSeq(data.nextCursor)
            if (!data.hasMore || data.docs.isEmpty()) return
            pages++
            if (pages >= ALIAS_MAX_PAGES) return
        }
    }

    /** 写一批变更：deleted≠1 → 别名置新值；deleted=1 → 删除该别名行（tombstone）。 */
    private suspend fun applyAliasDocs(docs: List<AliasChangeDoc>) {
        if (docs.isEmpty()) return
        val live = ArrayList<CachedCustomerAlias>()
        val deadValues = ArrayList<String>()
        for (d in docs) {
            // Docs with an unparsable seq or a blank value are skipped; live docs also need a
            // non-blank customer code.
            val seq = d.seq.toLongOrNull() ?: continue
            val value = d.aliasValue.takeIf { it.isNotBlank() } ?: continue
            if (d.deleted == 1) {
                deadValues += value
            } else {
                val code = d.customerCode?.takeIf { it.isNotBlank() } ?: continue
                deadValues -= value
                live += CachedCustomerAlias(value, code, seq)
            }
        }
        // Deletes run after upserts, so a value tombstoned after its last set in one batch ends up
        // removed, and a set after a tombstone drops that tombstone.
        if (live.isNotEmpty()) db.cacheDao().upsertAliases(live)
        if (deadValues.isNotEmpty()) db.cacheDao().deleteAliases(deadValues)
    }

    /** 只刷新告警规则。 */
    suspend fun refreshAlertRules(): Boolean {
        return try {
            val base = prefs.getServerBase("https://api.example")
            val resp = api(base).pdaRules()
            // A failed response returns false before anything is cleared, so the old rules stay
            // cached.
            if (resp.code != 0 || resp.data == null) return false
            db.cacheDao().clearAlertRules()
            db.cacheDao().upsertAlertRules(
                resp.data.map { PdaAlertRule(it.id, it.matchType, it.matchValue, it.message) }
            )
            // The fetch date is recorded only after the rules are replaced.
            prefs.setAlertLastFetchDate(NewYorkClock.today())
            true
        } catch (e: Exception) { false }
    }

    suspend fun customers(): List<CachedCustomerCode> = db.cacheDao().customers()

    suspend fun searchCustomers(kw: String): List<CustomerCandidate> {
        // Example: " ab " becomes "AB". A blank keyword returns an empty list without reading the
        // database.
        val q = kw.trim().uppercase()
        if (q.isEmpty()) return emptyList()
        val candidates = CustomerMatcher.candidates(db.cacheDao().customers(), db.cacheDao().aliases(), q)
        // At most 20 results, in the order CustomerMatcher returns them.
        return candidates.take(20)
    }

    suspend fun exactCustomer(kw: String): CustomerCandidate? {
        // The keyword is passed unnormalized, unlike in searchCustomers.
        return CustomerMatcher.exact(db.cacheDao().customers(), db.cacheDao().aliases(), kw)
    }

    suspend fun alertRules(): List<PdaAlertRule> = db.cacheDao().alertRules()

    /**
     * aliases defaults to 0.
     */
    data class RefreshResult(val customers: Int, val alertRules: Int, val aliases: Int = 0)
}
