/*
 * One EditText is created with the view and added as its only child. A TextWatcher and an editor
 * action listener turn its text into event maps with a single text key. Programmatic text changes
 * fire the watcher too, so they also reach onChangeText.
 */
package expo.modules.frostedview

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.views.ExpoView

/**
 * A one-line search text field. It dispatches onChangeText with the text as it changes and
 * onSubmitEditing with the text when the keyboard's done action is pressed.
 */
class ExpoLiquidGlassSearchField(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
    private val onChangeText by MapEventDispatcher()
    private val onSubmitEditing by MapEventDispatcher()

    private val editText = EditText(context).apply {
        // Single-line mode makes the Enter key run the done action instead of adding a newline.
        setSingleLine(true)
        inputType = InputType.TYPE_CLASS_TEXT
        imeOptions = EditorInfo.IME_ACTION_DONE
    }

    init {
        // The EditText fills the width and wraps its height. Its property initializer has already
        // run, because it is declared before this block.
        addView(editText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                onChangeText(mapOf("text" to (s?.toString() ?: "")))
            }
        })
        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onSubmitEditing(mapOf("text" to editText.text.toString()))
                // Returning true consumes the done action; other actions return false so the
                // platform's default handling runs.
                true
            } else {
                false
            }
        }
    }
}
