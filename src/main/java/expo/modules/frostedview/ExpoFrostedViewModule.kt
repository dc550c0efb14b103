/*
 * Registers a native module that exposes three view classes to JavaScript, each taking CSS-style
 * props. Only the frosted view applies its props; the two search views accept theirs but ignore
 * the values.
 */
package expo.modules.frostedview

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class ExpoFrostedViewModule : Module() {

    override fun definition() = ModuleDefinition {
        Name("ExpoFrostedView")

        View(ExpoFrostedView::class) {
            UseCSSProps()
            // A null radius, as when the prop is removed, falls back to 20 rather than zero.
            Prop("blurRadius") { view: ExpoFrostedView, radius: Float? ->
                view.blurRadius = radius ?: 20f
            }
            // Null becomes 0, an ARGB int with zero alpha, so no tint shows.
            Prop("overlayColor") { view: ExpoFrostedView, color: Int? ->
                view.overlayColor = color ?: 0
            }
        }
        View(ExpoLiquidGlassSearchPill::class) {
            UseCSSProps()
            Events("onPress")
            // Empty setters let JavaScript pass these props without error while leaving the view
            // unchanged.
            Prop("placeholder") { _: ExpoLiquidGlassSearchPill, _: String? -> }
            Prop("layoutDirection") { _: ExpoLiquidGlassSearchPill, _: String? -> }
        }
        View(ExpoLiquidGlassSearchField::class) {
            UseCSSProps()
            Events("onChangeText", "onSubmitEditing")
            Prop("placeholder") { _: ExpoLiquidGlassSearchField, _: String? -> }
            Prop("value") { _: ExpoLiquidGlassSearchField, _: String? -> }
            Prop("layoutDirection") { _: ExpoLiquidGlassSearchField, _: String? -> }
            Prop("autoFocus") { _: ExpoLiquidGlassSearchField, _: Boolean? -> }
        }
    }
}
