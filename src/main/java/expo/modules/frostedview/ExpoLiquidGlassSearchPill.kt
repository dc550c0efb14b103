/*
 * The background is a GradientDrawable built once at construction. The click listener forwards
 * every tap with an empty payload map.
 */
package expo.modules.frostedview

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.views.ExpoView

/**
 * A tappable search pill: a rounded translucent shape that dispatches onPress when tapped.
 */
class ExpoLiquidGlassSearchPill(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
    private val onPress by MapEventDispatcher()

    init {
        background = GradientDrawable().apply {
            // A corner radius larger than any height gives the pill its round ends.
            cornerRadius = 1000f
            // White at alpha 0x99 out of 0xFF, so content behind the pill partly shows through.
            setColor(Color.argb(0x99, 0xFF, 0xFF, 0xFF))
        }
        isClickable = true
        setOnClickListener { onPress(emptyMap()) }
    }
}
