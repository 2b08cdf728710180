// Stand-in for CameraX, which no registry here serves: only what the app uses.
package androidx.camera.core

import android.graphics.Bitmap

class ImageCapture {
    abstract class OnImageCapturedCallback {
        open fun onCaptureSuccess(image: ImageProxy) {}
        open fun onError(exception: ImageCaptureException) {}
    }
}

/**
 * Takes only a message here, while CameraX's constructor also takes an error code and a cause.
 */
class ImageCaptureException(message: String) : Exception(message)

interface ImageInfo { val rotationDegrees: Int }

interface ImageProxy : AutoCloseable {
    val imageInfo: ImageInfo
    fun toBitmap(): Bitmap
}
