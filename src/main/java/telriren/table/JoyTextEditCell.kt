/*
 * Renders an editable table cell: a basic text field with a Material outlined decoration, centred
 * in a full-width box. The caller owns the text. Each edit goes to onChange and appears only once
 * the caller passes the new value back in. One interaction source links the field and its
 * decoration, so focus changes reach the decoration's colours. The borders flag picks the colour
 * set.
 */
package telriren.table

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * modifier styles the text field itself, while height is applied to the surrounding box, so a
 * fixed height there centres the field vertically.
 */
@Composable
fun JoyTextEditCell(
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled:Boolean = true,
    readonly: Boolean = false,
    borders : Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    height : Modifier = Modifier

) {
    // Single-line mode needs both bounds at 1. With the defaults (1 and Int.MAX_VALUE) the field
    // wraps and grows.
    val singleLine = minLines == 1 && maxLines == 1
    // Remembered so the same source survives recomposition and the decoration keeps seeing the
    // field's focus state.
    val interactionSource = remember { MutableInteractionSource() }
    val textStyle = MaterialTheme.typography.bodyLarge.copy(
        color = MaterialTheme.colorScheme.onSurface,
        textAlign = TextAlign.Start
    )
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .then(height), contentAlignment = Alignment.Center
    ) {
    // When borders is false the outline colours are transparent, so no frame shows. Both branches
    // keep the container transparent so the cell background shows through. Content padding is 4 dp
    // sideways and 1 dp vertically.
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier,
        enabled = enabled,
        readOnly = readonly,
        textStyle = textStyle,
        keyboardOptions = KeyboardOptions.Default.copy(keyboardType = KeyboardType.Text),
        singleLine = singleLine,
        maxLines = maxLines,
        minLines = minLines,
        interactionSource = interactionSource,
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        decorationBox = { innerTextField ->
            OutlinedTextFieldDefaults.DecorationBox(
                value = value,
                innerTextField = innerTextField,
                enabled = enabled,
                singleLine = singleLine,
                visualTransformation = VisualTransformation.None,
                interactionSource = interactionSource,
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 1.dp),
                colors = if (borders) TextFieldDefaults.colors(focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent) else OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    focusedBorderColor = Color.Transparent,
                    unfocusedBorderColor = Color.Transparent,
                    )
            )
        }
    )

    }
}
