/*
 * Holds three Robolectric UI test classes, each joining a StubRule and a main-activity rule with
 * chain. LoginTest starts with no setup block and expects the app to end up bound, with the stub's
 * relay base saved. SopTest opens the SOP dialog from the default screen and closes it.
 * BoundLoginTest runs on mainRuleOnStandardDispatcher and covers several cases: token pickup, the
 * route restored after recreate, a failed retry, and three outcomes of a 401 relogin. The relogin
 * cases read the prefs store and the latest ShadowToast text.
 */
package com.talbelix.tjpz.ui

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.talbelix.tjpz.MainActivity
import com.talbelix.tjpz.TjpzApp
import com.talbelix.tjpz.data.remote.ApiFactory
import com.talbelix.tjpz.data.remote.ServerApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val stub = StubRule()
    private val ui = mainRule()

    @get:Rule
    val rules: RuleChain = chain(stub, ui)

    @Test
    fun unboundDevicePairsAndLandsOnHome() {
        ui.waitForText("退件流程")
        runBlocking {
            assertTrue(stub.env.prefs.isBound())
            // The saved relay base must equal the stub's loopback relay address.
            assertEquals(stub.env.stub.relayBase, stub.env.prefs.getRelayBase(""))
        }
        // home's back arrow returns to login, where the bound device now confirms its way in
        ui.onNodeWithText("‹").performClick()
        ui.waitForText("确认进入系统")
        ui.onNodeWithText("确认进入系统").performClick()
        ui.waitForText("退件流程")
    }
}

@RunWith(RobolectricTestRunner::class)
class SopTest {
    private val stub = StubRule { pairAndBind() }
    private val ui = mainRule()

    @get:Rule
    val rules: RuleChain = chain(stub, ui)

    @Test
    fun theSopClosesWithItsButtonOnTheDefaultScreen() {
        ui.click("📋 操作说明（SOP·核心记法）· 封签滴滴黄")
        ui.waitForText("作业 SOP 说明 · v2")
        ui.onNodeWithText("知道了").assertIsDisplayed().performClick()
        // The dialog counts as closed once its title text is gone.
        ui.await { !ui.hasText("作业 SOP 说明 · v2") }
    }
}

@RunWith(RobolectricTestRunner::class)
class BoundLoginTest {
    private val stub = StubRule { pairAndBind() }
    private val ui = mainRuleOnStandardDispatcher()

    @get:Rule
    val rules: RuleChain = chain(stub, ui)

    private val app get() = stub.env.ctx as TjpzApp

    @Test
    fun boundDeviceWithTokenEntersAndTheLastRouteComesBack() {
        ui.waitForText("确认进入系统")
        ui.onNodeWithText("确认进入系统").performClick()
        ui.waitForText("退件流程")
        // the saved token reaches the shared interceptor by itself
        ApiFactory.authInterceptor().updateToken(null)
        runBlocking { stub.env.prefs.saveToken(stub.env.prefs.getToken()!!) }
        ui.waitUntil(5_000) {
            // Each poll builds a Retrofit client on the shared interceptor. A 401 from the stub
            // throws, and runCatching turns that into false until the token is in place.
            runCatching { runBlocking { server().customerCodes().code == 0 } }.getOrDefault(false)
        }
        // a relaunch opens the last work page, not login
        ui.activityRule.scenario.recreate()
        ui.waitForText("退件流程")
        assertFalse(ui.hasText("确认进入系统"))
    }

    private fun server() = ApiFactory.serverRetrofit(stub.env.stub.serverBase, ApiFactory.authInterceptor()).create(ServerApi::class.java)

    @Test
    fun retryWithoutTokenShowsTheNetworkFailure() {
        runBlocking { stub.env.prefs.clearAuth() }
        ui.waitForText("登录已失效")
        // With the stub server stopped, the retry cannot connect, and the expected toast appears
        // within 10 s.
        stub.env.stub.stopServer()
        ui.onNodeWithText("重试").performClick()
        ui.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "仍连接失败，请检查网络" }
        assertTrue(runBlocking { stub.env.prefs.isBound() })
    }

    /** A server call answered 401 {"code":40100} runs the app's relogin; returns what it showed. */
    private fun expireSession(): String? {
        // Once the stub's token map is emptied, it answers 401 with code 40100 to any authorized
        // call, whatever token the interceptor sends.
        stub.env.stub.tokens.clear()
        // Resetting first means the returned text comes only from this relogin.
        ShadowToast.reset()
        // The call runs on its own thread and is joined for up to 15 s. A failure is expected to
        // be the 401 HttpException.
        val call = Thread { runCatching { runBlocking { server().pdaRules() } }.exceptionOrNull()?.let { assertTrue(it is HttpException) } }
        call.start(); call.join(15_000)
        // Idling the main looper shows any toast posted there before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun sessionExpiredReloginOutcomes() {
        ui.waitForText("确认进入系统")
        // the server still knows the device: silent renewal
        assertEquals("登录已自动续期", expireSession())
        assertTrue(stub.env.stub.tokens.containsKey(runBlocking { stub.env.prefs.getToken() }))

        // the server fails: auth cleared, binding kept, back to login
        stub.env.stub.autoLoginDown = true
        // autoLoginDown makes device-auto-login answer 503. The token is cleared, the binding
        // stays, and a task-clearing launch of MainActivity follows.
        assertEquals("网络连接失败，请在登录页检查网络后点「重试」", expireSession())
        assertNull(runBlocking { stub.env.prefs.getToken() })
        assertTrue(runBlocking { stub.env.prefs.isBound() })
        val relaunch: Intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, relaunch.component?.className)
        assertTrue(relaunch.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)

        // the binding was released on the server: binding and relay key cleared
        stub.env.stub.autoLoginDown = false
        stub.env.stub.boundDevices.clear()
        // The previous step left no token. "stale" makes the call send one, which the stub still
        // rejects with 401.
        ApiFactory.authInterceptor().updateToken("stale")
        assertEquals("设备绑定已失效，请在中转面板重新点「配对 PDA」", expireSession())
        assertFalse(runBlocking { stub.env.prefs.isBound() })
        // The relay key reads back as the empty value passed in, so it has been cleared.
        assertEquals("", runBlocking { stub.env.prefs.getRelayKey("") })
    }
}
