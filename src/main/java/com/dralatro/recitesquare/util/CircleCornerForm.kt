package com.dralatro.recitesquare.util

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Picasso transformation that rounds the image's corners by the given radius in pixels.
 */
open class CircleCornerForm(private val radius: Float = 16f) : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // CLAMP with a rect of the bitmap's own size draws every pixel once; only the corners are
        // cut.
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        Canvas(output).drawRoundRect(
            RectF(0f, 0f, source.width.toFloat(), source.height.toFloat()), radius, radius, paint
        )
        // Picasso requires the source to be recycled when a different bitmap is returned.
        if (output != source) {
            source.recycle()
        }
        return output
    }

    /**
     * Picasso caches by key; the radius in it keeps the 16 and 8 pixel versions apart.
     */
    override fun key(): String = "circle_corner_$radius"
}

/**
 * The smaller rounding used for the small covers of the works list.
 */
class CircleCornerForm2 : CircleCornerForm(8f)
