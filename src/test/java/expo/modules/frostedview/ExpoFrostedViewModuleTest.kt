/*
 * Mounts the frosted blur view and the two search views through the host and checks what they draw
 * and which events they send. drawnOverlay reads the overlay colour by giving the view a size and
 * drawing it onto a Canvas that records the paint of each rectangle. The event helper keeps only
 * the events from one view source, as ordered name and body pairs.
 */
package expo.modules.frostedview

import android.graphics.Canvas
import android.graphics.Paint
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import app.main.startHost
import expo.modules.kotlin.ModuleHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExpoFrostedViewModuleTest {
    private val module = "ExpoFrostedView"
    private lateinit var host: ModuleHost

    @Before
    fun setUp() {
        host = startHost()
    }

    @After
    fun tearDown() {
        host.destroy()
    }

    /** The colour the view lays over what it shows, read from what it draws. */
    private fun drawnOverlay(view: ExpoFrostedView): Int {
        // Stays -1 if the view draws no rectangle, which no test expects.
        var color = -1
        // The view needs a size before draw paints anything, and 40 by 20 is enough.
        view.layout(0, 0, 40, 20)
        view.draw(object : Canvas() {
            override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
                // Each rectangle overwrites the colour, so the result is the last one drawn.
                color = paint.color
            }
        })
        return color
    }

    private fun events(source: String) = host.events.filter { it.source == source }.map { it.name to it.body }

    @Test
    fun blurRadiusAndOverlayColorChangeTheView() {
        val view = host.createView(module, "ExpoFrostedView", mapOf("blurRadius" to 12, "overlayColor" to 0x66FF0000)) as ExpoFrostedView
        assertEquals(12f, view.blurRadius)
        // Kept to check that clearing the radius builds a new effect.
        val blur = view.blurEffect
        assertNotNull(blur)
        assertEquals(0x66FF0000, drawnOverlay(view))

        // Null props return both to their defaults: a radius of 20 and an overlay colour of 0.
        host.setProps(module, view, mapOf("blurRadius" to null, "overlayColor" to null))
        assertEquals(20f, view.blurRadius)
        assertNotSame(blur, view.blurEffect)
        assertEquals(0, drawnOverlay(view))
    }

    @Test
    fun pillClickDispatchesOnPress() {
        val pill = host.createView(module, "ExpoLiquidGlassSearchPill", mapOf("placeholder" to "Search"))
        pill.performClick()
        // A click sends onPress with an empty body.
        assertEquals(listOf("onPress" to emptyMap<String, Any?>()), events("ExpoLiquidGlassSearchPill"))
    }

    @Test
    fun fieldDispatchesTextChangesAndSubmit() {
        val field = host.createView(module, "ExpoLiquidGlassSearchField", mapOf("value" to "x", "autoFocus" to true))
        val editText = (field as ExpoLiquidGlassSearchField).getChildAt(0) as EditText
        // The initial "x" from the value prop sends no event, so only this edit sends
        // onChangeText.
        editText.setText("tea")
        // The done action sends onSubmitEditing with the current text.
        editText.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(
            listOf("onChangeText" to mapOf("text" to "tea"), "onSubmitEditing" to mapOf("text" to "tea")),
            events("ExpoLiquidGlassSearchField")
        )
    }
}
