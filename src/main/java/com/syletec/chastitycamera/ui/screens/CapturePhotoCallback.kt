/*
 * Takes CameraX in-memory captures, turns each one upright, stamps it with the code and seal text,
 * and saves it to the gallery. Every flag it reads or writes is a Compose state shared with the
 * screen, and all of the follow-up work runs in the given coroutine scope. In footwear mode, two
 * captures in a row form a pair: the first stamped bitmap waits in firstBitmapState until the
 * second arrives. The two are then stacked and saved as one image. Both the success path and the
 * error path end by clearing isTakingPictureState.
 */
package com.syletec.chastitycamera.ui.screens

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.view.WindowManager
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.syletec.chastitycamera.util.ImageProcessor
import com.syletec.chastitycamera.util.MediaStoreSaver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CapturePhotoCallback(
    private val scope: CoroutineScope,
    private val context: Context,
    private val snackbarHostState: SnackbarHostState,
    private val isFrontCameraState: MutableState<Boolean>,
    private val showScreenFlashState: MutableState<Boolean>,
    private val isFootwearEnabledState: MutableState<Boolean>,
    private val isWaitingForSecondPhotoState: MutableState<Boolean>,
    private val chasterCodeState: MutableState<String>,
    private val footwearSealState: MutableState<String>,
    private val firstBitmapState: MutableState<Bitmap?>,
    private val isTakingPictureState: MutableState<Boolean>
) : ImageCapture.OnImageCapturedCallback() {

    override fun onCaptureSuccess(image: ImageProxy) {
        // The proxy is closed only after toBitmap and rotate have copied its pixels, because
        // closing gives its buffer back to CameraX.
        val bitmap = image.toBitmap()
        val rotatedBitmap = rotate(bitmap, image.imageInfo.rotationDegrees)
        image.close()

        scope.launch {
            if (isFrontCameraState.value) {
                showScreenFlashState.value = false
                // Hand screen brightness back to the system after the front-camera flash
                (context as? Activity)?.window?.apply {
                    val params = attributes
                    params?.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                    // Assigning the params back to the window is what applies the brightness
                    // change.
                    attributes = params
                }
            }

            // Footwear mode takes two shots and saves them stitched into one image
            if (isFootwearEnabledState.value) {
                if (!isWaitingForSecondPhotoState.value) {
                    // Setting the flag sends the next capture into the else branch, which builds
                    // the second half.
                    firstBitmapState.value = ImageProcessor.applyOverlay(rotatedBitmap, chasterCodeState.value, footwearSealState.value, true)
                    isWaitingForSecondPhotoState.value = true
                    snackbarHostState.showSnackbar("First photo taken. Take second photo.")
                } else {
                    val secondStitchedHalf = ImageProcessor.applyOverlay(rotatedBitmap, chasterCodeState.value, footwearSealState.value, true)
                    // The first photo goes on top and the second goes below it.
                    val combined = ImageProcessor.stitchVertically(firstBitmapState.value!!, secondStitchedHalf)
                    val saved = MediaStoreSaver.saveImageToGallery(context, combined, "chastity_footwear_${System.currentTimeMillis()}")
                    // Clearing both values lets the next capture start a new pair.
                    firstBitmapState.value = null
                    isWaitingForSecondPhotoState.value = false
                    snackbarHostState.showSnackbar(if (saved) "Stitched image saved!" else "Error saving image")
                }
            } else {
                val processed = ImageProcessor.applyOverlay(rotatedBitmap, chasterCodeState.value, footwearSealState.value, false)
                val saved = MediaStoreSaver.saveImageToGallery(context, processed, "chastity_${System.currentTimeMillis()}")
                snackbarHostState.showSnackbar(if (saved) "Image saved!" else "Error saving image")
            }
            // showSnackbar suspends until the message is dismissed, so the busy flag stays set
            // until that happens.
            isTakingPictureState.value = false
        }
    }

    override fun onError(exception: ImageCaptureException) {
        scope.launch {
            // Unlike the success path, this resets the flash and brightness without checking which
            // camera is in use.
            showScreenFlashState.value = false
            (context as? Activity)?.window?.apply { attributes = attributes.apply { screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE } }
            snackbarHostState.showSnackbar("Error: ${exception.message}")
            isTakingPictureState.value = false
        }
    }
}

/**
 * Rotates about the origin, and createBitmap resizes the result to fit, so 90 degrees turns a
 * 4000×3000 frame into a 3000×4000 one.
 */
private fun rotate(bitmap: Bitmap, degrees: Int): Bitmap =
    Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees.toFloat()) }, true)
