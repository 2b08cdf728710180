/*
 * Draws an outlined text stamp onto a mutable ARGB copy of a photo, and joins two photos top over
 * bottom on a new canvas.
 */
package com.syletec.chastitycamera.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

object ImageProcessor {

    fun applyOverlay(bitmap: Bitmap, chasterCode: String, footwearSeal: String, isFootwear: Boolean): Bitmap {
        val result = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        // Text size is a tenth of the shorter side, so a 400x200 photo gets 20px text drawn 10px
        // in with its baseline 30px down.
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = minOf(result.width, result.height) / 10f }
        val outline = Paint(fill).apply { color = Color.BLACK; style = Paint.Style.STROKE; strokeWidth = fill.textSize / 6 }
        val text = if (isFootwear) "$chasterCode $footwearSeal" else chasterCode
        // The outline is drawn first so the white fill lands on top of its black stroke.
        Canvas(result).apply { for (paint in listOf(outline, fill)) drawText(text, fill.textSize / 2, fill.textSize * 1.5f, paint) }
        return result
    }

    fun stitchVertically(top: Bitmap, bottom: Bitmap): Bitmap =
        Bitmap.createBitmap(maxOf(top.width, bottom.width), top.height + bottom.height, Bitmap.Config.ARGB_8888).also {
            Canvas(it).apply { drawBitmap(top, 0f, 0f, null); drawBitmap(bottom, 0f, top.height.toFloat(), null) }
        }
}
