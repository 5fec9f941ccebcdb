/*
 * Shows a nullable Double as an editable text cell and reports edits back through onChange. The
 * text the user typed is kept in remembered state and is shown for as long as it parses to the
 * current value; otherwise the plain decimal form of value is shown, with null rendered as zero.
 * Each edit reports either a parsed number or null for an empty cell, while text that does not
 * parse is stored but not reported. The borders flag only picks which color set the outlined
 * decoration box draws with.
 */
package telriren.table

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.dp
import com.ionspin.kotlin.bignum.decimal.BigDecimal

/**
 * The modifier parameter is applied to the inner text field, while the height modifier sizes the
 * outer Box, which always fills the available width.
 */
@Composable
fun JoyNumberCell(
    value: Double?,
    onChange:(Double?)->Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readonly: Boolean = false,
    borders : Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    height: Modifier = Modifier.height(IntrinsicSize.Min)
) {
    // The same source is passed to both the field and its decoration box, so the box's focus
    // colors follow the field.
    val interactionSource: MutableInteractionSource =
        remember { MutableInteractionSource() }
    val textStyle: TextStyle = MaterialTheme.typography.bodyLarge.copy(
        color = MaterialTheme.colorScheme.onSurface,
        textAlign = TextAlign.Start
    )
    // What was typed stays shown while it reads as the value, so "1." or an emptied cell is not
    // rebuilt from the number.
    val plain = BigDecimal.fromDouble(value ?: 0.0).toPlainString()
    // This state is remembered without a key, so it starts from the first plain text. Later
    // changes to value from outside are handled by the comparison on the next line, not by
    // resetting this state.
    var typed by remember { mutableStateOf(plain) }
    // For example, if typed is "1." and value is 1.0, then "1." is shown. If value becomes 2.0,
    // the plain text of 2.0 is shown instead. With an empty cell and a null value, "" parses to
    // null, which matches, so the cell stays empty.
    val text = if (typed.toDoubleOrNull() == value) typed else plain
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .then(height),
        contentAlignment = Alignment.Center
    ) {
        // The field is single-line only when minLines and maxLines are both 1.
        BasicTextField(
            value = text,
            onValueChange = {
              typed = it
              // An empty cell stores no number.
              if (it.isEmpty()) onChange(null)
              it.toDoubleOrNull()?.let {
                  // Only text that parses is reported. For non-empty text that fails to parse,
                  // onChange is not called.
                  onChange(it)
              }
            },
            modifier = modifier,
            enabled = enabled,
            readOnly = readonly,
            textStyle = textStyle,
            keyboardOptions = KeyboardOptions.Default.copy(
                keyboardType = KeyboardType.Decimal
            ),
            singleLine = minLines == 1 && maxLines == 1,
            maxLines = maxLines,
            minLines = minLines,
            interactionSource = interactionSource,
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            decorationBox = { innerTextField ->
                val colors = if (borders){
                    // With borders, the default outline colors are kept and only the container is
                    // made transparent.
                    TextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                    )
                }else{
                    // Without borders, the outline is hidden by making both its focused and
                    // unfocused colors transparent.
                    OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        focusedBorderColor = Color.Transparent,
                        unfocusedBorderColor = Color.Transparent
                    )
                }

                OutlinedTextFieldDefaults.DecorationBox(
                    value = text,
                    innerTextField = innerTextField,
                    enabled = enabled,
                    singleLine = minLines == 1 && maxLines == 1,
                    visualTransformation = VisualTransformation.None,
                    interactionSource = interactionSource,
                    colors = colors,
                    contentPadding = PaddingValues(
                        horizontal = 4.dp,vertical = 1.dp
                    ),
                )
            }
        )
    }
}
