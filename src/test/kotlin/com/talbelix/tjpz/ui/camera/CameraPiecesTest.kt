/*
 * Tests camera helper logic directly, without the UI: choosing the barcode nearest the frame
 * centre, judging media files as corrupt, and refusing a tap before the camera is ready. NATIVE
 * graphics mode lets Bitmap.compress write a real PNG for the integrity checks.
 */
package com.talbelix.tjpz.ui.camera

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.talbelix.tjpz.domain.BarcodeCandidate
import com.talbelix.tjpz.domain.isInCenterZone
import com.talbelix.tjpz.domain.pickNearestToCenter
import com.talbelix.tjpz.domain.uprightFrameSize
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraPiecesTest {
    private val ctx: android.content.Context = ApplicationProvider.getApplicationContext()

    @Test
    fun centerPickerTakesTheCodeNearestTheReticle() {
        val codes = listOf(BarcodeCandidate(900f, 100f, "corner"), BarcodeCandidate(520f, 660f, "near"), BarcodeCandidate(100f, 1200f, "far"))
        // A 90° rotation swaps the sides, so 1280×1000 becomes 1000×1280; 180° leaves them as they
        // are.
        val (w, h) = uprightFrameSize(1280, 1000, 90)
        assertEquals(1000 to 1280, w to h)
        // The centre is (500, 640). "near" at (520, 660) is about 28 px from it; "corner" is about
        // 672 px away and "far" about 688 px.
        assertEquals("near", pickNearestToCenter(codes, w, h)?.value)
        assertTrue(isInCenterZone(codes[1], w, h))
        assertFalse(isInCenterZone(codes[0], w, h))
        assertNull(pickNearestToCenter(emptyList(), w, h))
        assertEquals(1280 to 1000, uprightFrameSize(1280, 1000, 180))
    }

    @Test
    fun mediaIntegrityJudgesGoodTruncatedEmptyAndMissingFiles() {
        val dir = File(ctx.filesDir, "media").apply { mkdirs() }
        val good = File(dir, "good.png")
        good.outputStream().use { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertFalse(MediaIntegrity.isCorrupt(good.path, false))
        // The first 12 bytes are only the 8-byte PNG signature and the first chunk's length field,
        // so the file counts as corrupt.
        val truncated = File(dir, "cut.png").apply { writeBytes(good.readBytes().copyOf(12)) }
        assertTrue(MediaIntegrity.isCorrupt(truncated.path, false))
        assertTrue(MediaIntegrity.isCorrupt(File(dir, "empty.jpg").apply { writeBytes(ByteArray(0)) }.path, false))
        // A missing file checked as video is corrupt too.
        assertTrue(MediaIntegrity.isCorrupt(File(dir, "none.mp4").path, true))
        // a video whose duration can't be read is judged bad
        assertTrue(MediaIntegrity.isCorrupt(File(dir, "v.mp4").apply { writeText("not a video") }.path, true))
        // A duration of 0 is judged bad, while 1200 passes.
        assertTrue(MediaIntegrity.isVideoDurationBad(0))
        assertFalse(MediaIntegrity.isVideoDurationBad(1200))
        assertTrue(MediaIntegrity.isPhotoHeadBad(0, 10))
    }

    @Test
    fun aPressBeforeTheCameraIsBoundIsRefused() = runBlocking {
        // A minimal press scope whose release comes at once, with density 1.
        val press = object : PressGestureScope, androidx.compose.ui.unit.Density by androidx.compose.ui.unit.Density(1f) {
            override suspend fun awaitRelease() = Unit
            override suspend fun tryAwaitRelease() = true
        }
        var captured = false
        captureTapGesture(press, ctx, LongArray(1), { _, _ -> }, {}, mutableStateOf(null), mutableStateOf(null),
            mutableStateOf(false), mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), mutableStateOf(0)) { _, _, _, _ -> captured = true }
        assertEquals("相机未就绪，请稍候再试", ShadowToast.getTextOfLatestToast())
        assertFalse(captured)
    }
}
