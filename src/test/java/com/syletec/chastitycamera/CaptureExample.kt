/*
 * Robolectric tests call CapturePhotoCallback with fake ImageProxy objects, then check the shared
 * Compose state, the snackbar text and the files written under Pictures. Each test instance builds
 * its own activity and state holders, with the system properties front, footwear, code and seal
 * giving their starting values. CaptureExample reuses this setup on image files listed in the
 * comma-separated photos property.
 */
package com.syletec.chastitycamera

import android.app.Activity
import android.graphics.*
import android.os.Environment
import androidx.camera.core.*
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import com.syletec.chastitycamera.ui.screens.CapturePhotoCallback
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import java.io.File

@RunWith(RobolectricTestRunner::class)
open class CapturePhotoCallbackTest {
    /**
     * Brightness starts at 1 so the tests can tell that it was set to -1 afterwards.
     */
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get().apply { window.attributes.screenBrightness = 1f }
    val snackbar = SnackbarHostState()
    val front = mutableStateOf(java.lang.Boolean.getBoolean("front"))
    val screenFlash = mutableStateOf(true)
    val footwear = mutableStateOf(java.lang.Boolean.getBoolean("footwear"))
    val waiting = mutableStateOf(false)
    val firstBitmap = mutableStateOf<Bitmap?>(null)
    val takingPicture = mutableStateOf(true)
    val callback = CapturePhotoCallback(
        CoroutineScope(Dispatchers.Unconfined), activity, snackbar, front, screenFlash, footwear, waiting,
        mutableStateOf(System.getProperty("code", "CODE")), mutableStateOf(System.getProperty("seal", "SEAL")), firstBitmap, takingPicture
    )

    /**
     * The fake is its own ImageInfo, so rotationDegrees and toBitmap come from the arguments and
     * close does nothing.
     */
    fun shoot(photo: Bitmap, rotation: Int = 0) = callback.onCaptureSuccess(object : ImageProxy, ImageInfo {
        override val imageInfo get() = this
        override val rotationDegrees = rotation
        override fun toBitmap() = photo
        override fun close() {}
    })

    /**
     * Gives the shown snackbar's message after dismissing it, or null when none is shown.
     */
    fun dismiss() = snackbar.currentSnackbarData?.run { dismiss(); visuals.message }

    fun gallery() = File(Environment.getExternalStorageDirectory(), "Pictures").listFiles().orEmpty()

    private val photo = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)

    private fun saved() = BitmapFactory.decodeFile(gallery().single().path)

    @Test
    fun frontShotIsSaved() {
        front.value = true
        shoot(photo, 90)
        val image = saved()
        // A 90-degree rotation must turn the 400x200 input into 200x400, and row 24 must hold a
        // pixel with red above 200 on the otherwise transparent photo.
        assertTrue(image.width == 200 && image.height == 400 && (0 until 200).any { Color.red(image.getPixel(it, 24)) > 200 })
        assertEquals(listOf(false, -1f, true, "Image saved!", false),
            listOf(screenFlash.value, activity.window.attributes.screenBrightness, takingPicture.value, dismiss(), takingPicture.value))
    }

    @Test
    fun captureErrorIsShown() {
        callback.onError(ImageCaptureException("closed"))
        assertEquals(listOf(false, -1f, "Error: closed", false), listOf(screenFlash.value, activity.window.attributes.screenBrightness, dismiss(), takingPicture.value))
    }

    @Test
    fun footwearPairIsStitched() {
        footwear.value = true
        shoot(photo)
        // After the first footwear shot nothing is saved yet, the bitmap is held and waiting is
        // set.
        assertEquals(listOf(true, "First photo taken. Take second photo."), listOf(waiting.value && firstBitmap.value != null && gallery().isEmpty(), dismiss()))
        shoot(photo)
        // Two 200-high shots stitched together give height 400, and the pair state is cleared.
        assertEquals(listOf(400, false, "Stitched image saved!"), listOf(saved().height, waiting.value || firstBitmap.value != null, dismiss()))
    }
}

class CaptureExample : CapturePhotoCallbackTest() {
    @Test
    fun run() {
        // Without a photos property the split yields one empty path, which does not decode and is
        // reported through onError.
        for (path in System.getProperty("photos", "").split(',')) {
            val photo = BitmapFactory.decodeFile(path)
            if (photo == null) callback.onError(ImageCaptureException("cannot read $path")) else shoot(photo, Integer.getInteger("rotation", 0))
            println("$path: ${dismiss()}")
        }
        // copyTo with overwrite true replaces files already in target.
        println("saved ${gallery().map { it.copyTo(File("target", it.name), true) }}, screen brightness ${activity.window.attributes.screenBrightness}")
    }
}
