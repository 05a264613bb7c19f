package com.talbelix.tjpz.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.talbelix.tjpz.MainActivity
import com.talbelix.tjpz.StubEnv
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.shadows.ShadowToast

/** The stubs and a clean app state first, then MainActivity as the host starts it. */
class StubRule(private val before: StubEnv.() -> Unit = {}) : ExternalResource() {
    lateinit var env: StubEnv
    override fun before() { env = StubEnv().apply(before) }
    override fun after() = env.close()
}

typealias MainRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

fun mainRule(): MainRule = createAndroidComposeRule<MainActivity>()

/**
 * Effects run on a standard test dispatcher: a coroutine that resumes from a network thread continues on the main
 * thread when the rule next idles, as on a device, instead of on that network thread (the login screen's retry).
 */
@OptIn(ExperimentalTestApi::class)
fun mainRuleOnStandardDispatcher(): MainRule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

fun chain(stub: StubRule, compose: MainRule): RuleChain = RuleChain.outerRule(stub).around(compose)

/** Waits until [cond] holds, letting the main looper run the app's work (and real time pass) between checks. */
fun MainRule.await(timeoutMs: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        waitForIdle()
        if (cond()) return
        if (runCatching { waitUntil(100) { cond() } }.isSuccess) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms; the screen: " + screenTexts())
    }
}

/** Waits, with real time passing for the background work, until [text] is on screen. */
fun MainRule.waitForText(text: String, timeoutMs: Long = 15_000) = try {
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) {
    throw AssertionError("\"$text\" not shown; the screen: " + screenTexts(), e)
}

/** Waits for [text], then clicks the [index]th node showing it. */
fun MainRule.click(text: String, index: Int = 0) {
    waitForText(text)
    // brought into view first where it sits in a scrolling column (off-screen, a click lands nowhere)
    onAllNodesWithText(text, substring = true)[index].apply { runCatching { performScrollTo() } }.performClick()
}

/** Types [text] into the field labelled [label] and sends it, as a scanner does. */
fun MainRule.scanInto(label: String, text: String) {
    onNodeWithText(label).performTextReplacement(text)
    onNodeWithText(label).performImeAction()
}

/** Waits until the latest toast contains [part]. */
fun MainRule.awaitToast(part: String) = await { ShadowToast.getTextOfLatestToast()?.contains(part) == true }

/** Every text on screen, for a failure message. */
fun MainRule.screenTexts(): List<String> = onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
    generateSequence(listOf(root)) { l -> l.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten()
        .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") }
}

fun SemanticsNodeInteractionsProvider.hasText(text: String) =
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
