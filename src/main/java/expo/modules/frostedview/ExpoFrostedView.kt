/*
 * blurRadius and overlayColor each update derived state in their setters. applyBlur rebuilds the
 * RenderEffect and sets it on the view, and the overlay colour goes into one shared Paint that
 * dispatchDraw uses after the children. The built effect can be read back through blurEffect.
 */
package expo.modules.frostedview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RenderEffect
import android.graphics.Shader
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

/**
 * A frosted-glass view: what it shows is blurred by blurRadius (the platform's blur render
 * effect) and overlayColor is laid over it. A changed value redraws the view.
 */
class ExpoFrostedView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
    private val overlayPaint = Paint()

    /** The render effect now applied; null while the radius is 0 or less (no blur). */
    var blurEffect: RenderEffect? = null
        private set

    var blurRadius: Float = 20f
        set(value) {
            field = value
            applyBlur()
        }

    var overlayColor: Int = 0
        set(value) {
            field = value
            overlayPaint.color = value
            invalidate()
        }

    /**
     * Property initializers set backing fields without running the setters, so this call is what
     * applies the default radius of 20 at construction.
     */
    init {
        applyBlur()
    }

    private fun applyBlur() {
        // For example, a radius of 0 or -5 clears the effect, while 12 blurs by 12 on both axes
        // with edge pixels clamped.
        blurEffect = if (blurRadius > 0f) {
            RenderEffect.createBlurEffect(blurRadius, blurRadius, Shader.TileMode.CLAMP)
        } else {
            null
        }
        setRenderEffect(blurEffect)
        invalidate()
    }

    /** Draws the children, then the overlay colour over the whole view. */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), overlayPaint)
    }
}
