/*
 * Runs the app's network layer against the loopback stub backend that StubEnv starts for each test
 * instance. pairAndLogin repeats the login screen's flow: it pairs with the relay, publishes the
 * relay key, logs in with the pairing's key code and hands the token to the shared auth
 * interceptor. Most tests begin with it. The tests then check what the process-wide holders
 * RelayKeyHolder, RelayHealth and LanLinkMonitor report as the stub's relay or server stops, and
 * how CacheRepository and AsnClient behave when one side goes away. After each test, StubEnv.close
 * stops the stub and forgets the database.
 */
package com.talbelix.tjpz.data.remote

import com.talbelix.tjpz.StubEnv
import com.talbelix.tjpz.data.local.AppDatabase
import com.talbelix.tjpz.data.repository.CacheRepository
import com.talbelix.tjpz.data.repository.LanLinkMonitor
import com.talbelix.tjpz.domain.NewYorkClock
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    /**
     * Built with the test instance, so every test starts with cleared settings and holders pointed
     * at a new stub.
     */
    private val env = StubEnv()
    private val prefs = env.prefs

    @After
    fun close() = env.close()

    /** Pairs as the login screen does: provision, handshake, pair-check, then device-login. */
    private suspend fun pairAndLogin(): LoginData {
        val deviceId = prefs.getOrCreateDeviceId()
        val out = RelayPairingEngine(prefs).pair(deviceId)
        assertTrue(out.message, out.ok && !out.needsCredentials)
        // The key is read back from settings rather than taken from the pairing result, so the
        // test also checks that pair() stored it.
        RelayKeyHolder.update(prefs.getRelayKey(""))
        val api = ApiFactory.serverRetrofit(prefs.getServerBase(""), ApiFactory.authInterceptor()).create(AuthApi::class.java)
        val resp = api.deviceLogin(DeviceLoginRequest(out.keyCode, deviceId))
        assertEquals(0, resp.code)
        // As the login screen does: the token is saved, and the app hands it to the interceptor.
        prefs.saveAuth(resp.data!!.token, resp.data!!.user!!.username, resp.data!!.user!!.name)
        ApiFactory.authInterceptor().updateToken(resp.data!!.token)
        return resp.data!!
    }

    @Test
    fun pairingProvisionsHandshakesAndLogsIn() = runBlocking {
        val deviceId = prefs.getOrCreateDeviceId()
        val auth = ApiFactory.serverRetrofit(env.stub.serverBase + "/", ApiFactory.authInterceptor()).create(AuthApi::class.java)
        // Before pairing, the server refuses auto-login with business code 40102; the same call
        // returns 0 once the device is bound.
        assertEquals(40102, auth.deviceAutoLogin(DeviceAutoLoginRequest(deviceId)).code)
        pairAndLogin()
        assertEquals(env.stub.relayBase, prefs.relayBase.first())
        assertTrue(prefs.isRelayLocked())
        // The stub's relayKeys map each issued key to the device id it was paired for.
        assertEquals(deviceId, env.stub.relayKeys[prefs.getRelayKey("")])
        assertTrue(RelayPairingEngine(prefs).activeRelayReachable())
        assertEquals(RelayHealth.State.OK, RelayHealth.current)
        assertEquals(0, auth.deviceAutoLogin(DeviceAutoLoginRequest(deviceId)).code)
        // a refused key code never binds
        assertEquals(40101, auth.deviceLogin(DeviceLoginRequest("WRONG", deviceId)).code)
    }

    @Test
    fun badTokenFiresSessionExpiredButLoginCallsDoNot() = runBlocking {
        pairAndLogin()
        // Counts session-expired callbacks: the stale token's 401 raises the count to 1, and the
        // refused device login afterwards leaves it at 1.
        var fired = 0
        ApiFactory.authInterceptor().setOnSessionExpired { fired++ }
        val server = ApiFactory.serverRetrofit(prefs.getServerBase(""), ApiFactory.authInterceptor())
        assertEquals(0, server.create(ServerApi::class.java).customerCodes().code)
        ApiFactory.authInterceptor().updateToken("stale")
        try { server.create(ServerApi::class.java).pdaRules(); fail() } catch (e: HttpException) { assertEquals(401, e.code()) }
        assertEquals(1, fired)
        server.create(AuthApi::class.java).deviceLogin(DeviceLoginRequest("WRONG", "x"))
        assertEquals(1, fired)
    }

    @Test
    fun cacheRefreshFillsRoomAndFallsBackToServerForAliases() = runBlocking {
        pairAndLogin()
        val db = AppDatabase.get(env.ctx)
        val repo = CacheRepository(env.ctx, db, prefs)
        // The expected counts are what the stub seed holds. The two aliases, the alias seq 4 and
        // today's New York date all come from this same refresh.
        assertEquals(CacheRepository.RefreshResult(3, 3, 2), repo.refreshAll())
        assertEquals(setOf("BLUELAKE", "ACME-EAST"), db.cacheDao().aliases().map { it.aliasValue }.toSet())
        assertEquals("4", prefs.getAliasSeq())
        assertEquals(NewYorkClock.today(), prefs.getAlertLastFetchDate())
        // The partial lower-case query matches through the ACME-EAST alias, and the display joins
        // the code with the alias.
        assertEquals(listOf("A5600(ACME-EAST)"), repo.searchCustomers("acme-e").map { it.display })
        assertEquals("NY01729", repo.exactCustomer("bluelake")?.code)

        env.stub.stopRelay()
        env.stub.aliases += com.google.gson.JsonParser.parseString(
            """{"seq":"5","aliasValue":"NEWALIAS","customerCode":"A5601"}""").asJsonObject
        // With the relay stopped, alias sync still succeeds by reading from the server and picks
        // up alias seq 5.
        assertTrue(repo.syncAliases())
        assertEquals("A5601", repo.exactCustomer("newalias")?.code)
        assertEquals("5", prefs.getAliasSeq())
        // one page that tombstones an alias and then sets it again: the later set stands
        for (doc in listOf("""{"seq":"6","aliasValue":"NEWALIAS","deleted":1}""", """{"seq":"7","aliasValue":"NEWALIAS","customerCode":"A5600"}"""))
            env.stub.aliases += com.google.gson.JsonParser.parseString(doc).asJsonObject
        assertTrue(repo.syncAliases())
        assertEquals("A5600", repo.exactCustomer("newalias")?.code)
        // With both stub servers down, the rule refresh fails, but the three cached rules stay in
        // Room.
        env.stub.stopServer()
        assertFalse(repo.refreshAlertRules())
        assertEquals(3, repo.alertRules().size)
    }

    @Test
    fun healingHandsTheNewRelayKeyToRequestsAtOnce() = runBlocking {
        pairAndLogin()
        // the relay forgot the device: healing pairs it again under a new key
        env.stub.relayKeys.clear()
        val heal = RelayPairingEngine(prefs).healFromServer(prefs.getOrCreateDeviceId())
        assertTrue(heal.message, heal.ok && heal.changed)
        assertEquals(heal.relayKey, RelayKeyHolder.current())
        assertEquals(RelayHealth.State.OK, RelayHealth.current)
    }

    @Test
    fun pairCheckStatesFeedRelayHealth() = runBlocking {
        val engine = RelayPairingEngine(prefs)
        // Before any pairing the check fails with UNPAIRED. A bogus stored key also gives
        // UNPAIRED, and only a stopped relay gives OFFLINE.
        assertFalse(engine.refreshPairCheck())
        assertEquals(RelayHealth.State.UNPAIRED, RelayHealth.current)
        pairAndLogin()
        prefs.setRelayKey("not-a-key"); RelayKeyHolder.update(null)
        assertFalse(engine.refreshPairCheck())
        assertEquals(RelayHealth.State.UNPAIRED, RelayHealth.current)
        env.stub.stopRelay()
        assertFalse(engine.refreshPairCheck())
        assertEquals(RelayHealth.State.OFFLINE, RelayHealth.current)
        assertFalse(engine.activeRelayReachable())
    }

    /**
     * Polls every 100 ms for up to 15 seconds, then asserts once more, so a condition still false
     * at the deadline fails the test.
     */
    private suspend fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!what() && System.currentTimeMillis() < end) kotlinx.coroutines.delay(100)
        assertTrue(what())
    }

    @Test
    fun lanLinkMonitorProbesFollowsTheAddressAndDropsWithTheRelay() = runBlocking {
        pairAndLogin()
        env.startLanLinkMonitor()
        // the same relay written another way: the pair-check's reported base is taken
        prefs.setRelayBase(env.stub.relayBase.replace("127.0.0.1", "localhost"))
        waitFor { LanLinkMonitor.current == LanLinkMonitor.State.CONNECTED }
        waitFor { runBlocking { prefs.getRelayBase("") } == env.stub.relayBase }
        assertEquals(RelayHealth.State.OK, RelayHealth.current)
        env.stub.stopRelay()
        waitFor { LanLinkMonitor.current == LanLinkMonitor.State.DISCONNECTED }
        assertEquals(RelayHealth.State.OFFLINE, RelayHealth.current)
    }

    @Test
    fun asnClientMapsBusinessCodesUnpairedAndUnreachable() = runBlocking {
        val client = AsnClient(env.stub.relayBase)
        // The client is made before pairing, so the relay answers HTTP 401, and asnParamMessage
        // turns that into the re-pair message.
        val unpaired = client.listBatches() as AsnOutcome.Fail
        assertEquals(401, unpaired.http)
        assertEquals("未配对中转，请重新配对 PDA", asnParamMessage(unpaired, "x"))
        pairAndLogin()
        val unknown = client.scan(AsnScanRequest("u1", "dev", null, "box", "RVX-000000-0000-1")) as AsnOutcome.Fail
        assertEquals(AsnCode.BOX_NOT_FOUND, unknown.code)
        // A business refusal carries its AsnCode with no HTTP status, unlike the 401 above.
        assertNull(unknown.http)
        val ok = client.scan(AsnScanRequest("u2", "dev", null, "box", "RVA5600-241201-0001-1")) as AsnOutcome.Ok
        assertEquals("ASN-1001", ok.data.docNo)
        // Repeating request u2 from the same device succeeds with alreadyScanned set. Another
        // device's request for that box is refused as BOX_HELD.
        assertTrue((client.scan(AsnScanRequest("u2", "dev", null, "box", "RVA5600-241201-0001-1")) as AsnOutcome.Ok).data.alreadyScanned)
        assertEquals(AsnCode.BOX_HELD, (client.scan(AsnScanRequest("u3", "other", null, "box", "RVA5600-241201-0001-1")) as AsnOutcome.Fail).code)
        // A blank message falls back to a text built from the action label.
        assertEquals("参数错误（提交）", asnParamMessage(AsnOutcome.Fail(AsnCode.PARAM, " "), "提交"))
        env.stub.stopRelay()
        // A stopped relay comes back as an UNREACHABLE failure whose message starts with 中转不可达,
        // rather than as a thrown error.
        val down = client.docs("B1") as AsnOutcome.Fail
        assertEquals(AsnCode.UNREACHABLE, down.code)
        assertTrue(down.message.startsWith("中转不可达"))
    }
}
