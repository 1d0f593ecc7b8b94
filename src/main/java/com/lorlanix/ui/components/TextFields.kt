package com.lorlanix.ui.components

import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import com.lorlanix.ui.wiring.Arith

/**
 * Desktop text fields ignore Backspace and Delete while Shift is held. This does what they do
 * without Shift: removes the selection, or the character before (Backspace) or after (Delete) the
 * caret. True for every Shift+Backspace/Delete key-down, so the field never sees it.
 */
fun handleShiftDeleteBackspace(event: KeyEvent, value: TextFieldValue, onChange: (TextFieldValue) -> Unit): Boolean {
    if (event.type != KeyEventType.KeyDown || !event.isShiftPressed) return false
    val backspace = event.key == Key.Backspace
    if (!backspace && event.key != Key.Delete) return false
    val sel = value.selection
    val text = value.text
    when {
        !sel.collapsed -> onChange(TextFieldValue(text.removeRange(sel.min, sel.max), TextRange(sel.min)))
        backspace && sel.start > 0 -> onChange(TextFieldValue(text.removeRange(sel.start - 1, sel.start), TextRange(sel.start - 1)))
        !backspace && sel.start < text.length -> onChange(TextFieldValue(text.removeRange(sel.start, sel.start + 1), TextRange(sel.start)))
    }
    return true
}

/**
 * A [TextFieldValue] kept in step with a String state, for a field that needs the Shift-Delete
 * fix: the pair is the value to show and the change handler to give the field.
 */
@Composable
fun rememberShiftDeleteFix(text: String, onTextChange: (String) -> Unit): Pair<TextFieldValue, (TextFieldValue) -> Unit> {
    var tfv by remember { mutableStateOf(TextFieldValue(text, TextRange(text.length))) }
    if (tfv.text != text) tfv = TextFieldValue(text, TextRange(text.length))
    return tfv to { v: TextFieldValue ->
        tfv = v
        if (v.text != text) onTextChange(v.text)
    }
}

/** A String [OutlinedTextField] with the Shift+Backspace/Delete fix built in. */
@Composable
fun FixedOutlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    singleLine: Boolean = true,
    isError: Boolean = false,
    textStyle: TextStyle? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
) {
    val (tfv, onTfvChange) = rememberShiftDeleteFix(value, onValueChange)
    OutlinedTextField(
        value = tfv,
        onValueChange = onTfvChange,
        modifier = modifier.onPreviewKeyEvent { handleShiftDeleteBackspace(it, tfv, onTfvChange) },
        label = label,
        placeholder = placeholder,
        singleLine = singleLine,
        isError = isError,
        textStyle = textStyle ?: androidx.compose.material3.LocalTextStyle.current,
        trailingIcon = trailingIcon,
    )
}

/**
 * The value of an arithmetic entry such as "10+2" or "3*(4-1)/2"; null for a blank entry, one
 * that doesn't parse, has anything left over, or divides by zero.
 */
fun evalArithmeticExpr(text: String): Double? {
    if (text.isBlank()) return null
    return try {
        val a = Arith(text)
        val v = a.expr()
        if (!a.atEnd() || v.isNaN() || v.isInfinite()) null else v
    } catch (_: IllegalArgumentException) {
        null
    }
}

/** [evalArithmeticExpr] rounded to a whole number. */
fun evalArithmeticExprInt(text: String): Int? = evalArithmeticExpr(text)?.let { Math.round(it).toInt() }
