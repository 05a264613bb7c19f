package com.talbelix.tjpz

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.talbelix.tjpz.ui.StubRule
import com.talbelix.tjpz.ui.chain
import com.talbelix.tjpz.ui.mainRule
import com.talbelix.tjpz.ui.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app the way a user would, on the Robolectric host (README, "Start the app"): the stubs on loopback,
 * MainActivity, the stubs' address typed into the login screen's server field; then writes what the screen shows
 * to target/start-app.txt and target/start-app.png. Not part of the test suite (pom.xml excludes it).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    // Until the user types the address, the server setting points at a closed port on this machine.
    private val stub = StubRule { kotlinx.coroutines.runBlocking { prefs.setServerBase("http://127.0.0.1:1") } }
    private val ui = mainRule()

    @get:Rule
    val rules: RuleChain = chain(stub, ui)

    @Test
    fun start() {
        ui.waitForText("⚙ 服务器地址")
        ui.onNodeWithText("⚙ 服务器地址").performClick()
        ui.onNodeWithText("http://127.0.0.1:1").performTextClearance()
        ui.onNodeWithText("后端地址 (baseUrl)").performTextInput(stub.env.stub.serverBase)
        ui.waitForText("退件流程", 30_000)
        val texts = ui.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten()
                .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") }
        }
        File("target/start-app.txt").writeText(texts.joinToString("\n") + "\n")
        val view = ui.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        File("target/start-app.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(texts.joinToString("\n"))
        println("screen: target/start-app.png")
    }
}
