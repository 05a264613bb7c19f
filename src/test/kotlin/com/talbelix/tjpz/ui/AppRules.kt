package com.talbelix.tjpz.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.talbelix.tjpz.MainActivity
import com.talbelix.tjpz.StubEnv
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain

/** The stubs and a clean app state first, then MainActivity as the host starts it. */
class StubRule(private val before: StubEnv.() -> Unit = {}) : ExternalResource() {
    lateinit var env: StubEnv
    override fun before() { env = StubEnv().apply(before) }
    override fun after() = env.close()
}

typealias MainRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * Effects run on a standard test dispatcher: a coroutine that resumes from a network thread continues on the main
 * thread when the rule next idles, as on a device, instead of on that network thread.
 */
@OptIn(ExperimentalTestApi::class)
fun mainRule(): MainRule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

fun chain(stub: StubRule, compose: MainRule): RuleChain = RuleChain.outerRule(stub).around(compose)

/** Waits, with real time passing for the background work, until [text] is on screen. */
fun MainRule.waitForText(text: String, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

fun SemanticsNodeInteractionsProvider.hasText(text: String) =
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
