/*
 * Renders one page of a document editor as a scrolling form. The page navigator is told which page
 * to open and its state is watched to learn the current page. That page's field editors are then
 * listed, and each one picks its composable by runtime type. Most field composables send focus,
 * blur and change signals through a local helper, which turns them into FieldEvent callbacks
 * carrying the field and the current page. Image, table and barcode fields also get the upload or
 * capture callbacks, and table and barcode fields get the page itself.
 */
package telriren

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cinematic.watchAsState

import telriren.editors.BarcodeFieldEditor
import telriren.editors.BlockFieldEditor
import telriren.editors.ChartFieldEditor
import telriren.editors.DateFieldEditor
import telriren.editors.DropdownFieldEditor
import telriren.editors.FieldEditor
import telriren.editors.ImageFieldEditor
import telriren.editors.MultiSelectFieldEditor
import telriren.editors.NumberFieldEditor
import telriren.editors.RichTextFieldEditor
import telriren.editors.SignatureFieldEditor
import telriren.editors.TableFieldEditor
import telriren.editors.TextAreaFieldEditor
import telriren.editors.TextFieldEditor
import telriren.editors.DocumentEditor
import telriren.image.JoyImageField
import telriren.table.JoyTableField

/**
 * A full-document form view.
 *
 * Given a [DocumentEditor] it lays out the fields of the current page in a
 * lazy column, optionally preceded by a page selector, and reports focus,
 * blur and change events of each field.
 *
 * @see DocumentEditor
 */
@Deprecated(
    "This legacy component is deprecated. Use Form from the non-legacy compose module (v2).",
    level = DeprecationLevel.WARNING
)
@Composable
fun Form(
    editor: DocumentEditor,
    mode: Mode = Mode.fill,
    onUpload: (suspend (FieldEvent) -> List<String>)? = null,
    onCapture: (suspend (FieldEvent) -> String)? = null,
    pageId: String? = null,
    navigation: Boolean = true,
    onBlur: ((FieldEvent) -> Unit)? = null,
    onFocus: ((FieldEvent) -> Unit)? = null,
    onFieldChange: ((FieldEvent) -> Unit)? = null,
    showUnsupportedFields: Boolean = false,
    showUnsupportedColumns: Boolean = true,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
) {
    // The same navigator serves both the pageId effect below and the page selector, so both move
    // the same page state.
    val navigator = editor.pages

    // Keyed on pageId, this effect runs on first composition and again only when the caller passes
    // a different pageId. Pages chosen in the selector are therefore not reset on every
    // recomposition.
    LaunchedEffect(pageId) {
        navigator.navigate(pageId)
    }

    // The current page is read from this watched state. Both the field filter and the selector use
    // it, so navigating from either place updates the list.
    val pages = navigator.state.watchAsState()
    val page = pages.page
    val fields = editor.fields
    // The page's field list is recomputed only when the fields object or the page id changes, not
    // on every recomposition.
    val pageFields = remember(fields, page.id) { editor.fields.from(page.id) }

    // Forwards a field signal to the matching event callback
    fun <T> FieldEditor.formEmit(signal: Signal<T>) = when (signal) {
        is Signal.Focus -> onFocus?.invoke(FieldEvent(field, page))
        is Signal.Blur -> onBlur?.invoke(FieldEvent(field, page))
        is Signal.Change -> onFieldChange?.invoke(FieldEvent(field, page))
    }

    // The optional selector comes first, then one lazy item per field of the current page.
    LazyColumn(
        modifier = modifier,
        contentPadding = contentPadding
    ) {
        // When navigation is false, the first item is the first field and pageId is the only way
        // to choose a page.
        if (navigation) {
            item {
                // The selector navigates directly and does not change pageId, so the effect above
                // does not run again and override the choice.
                JoyPageSelector(pages) { navigator.navigate(it) }
            }
        }

        // Field ids act as item keys, so they must be unique within a page. Lazy lists reject
        // duplicate keys, and the keys let each field keep its state when the list changes.
        items(pageFields, key = { it.id }) { fieldEditor ->
            when (fieldEditor) {
                is TextFieldEditor -> JoyTextField(
                    editor = fieldEditor,
                    mode = mode,
                    onSignal = { fieldEditor.formEmit(it) }
                )

                is NumberFieldEditor -> JoyNumberField(
                    editor = fieldEditor,
                    mode = mode,
                    onSignal = { fieldEditor.formEmit(it) }
                )

                is DateFieldEditor -> {
                    // Only the first position on the page that refers to this field is used. If
                    // there is none, position is null.
                    val position = page.positions.firstOrNull { it.field == fieldEditor.id }
                    // A format on the page position overrides the field's own format. For example,
                    // a position format "MM/dd" wins over a field format "yyyy-MM-dd". With no
                    // position, or a position with no format, the field format is used.
                    val format = position?.format ?: fieldEditor.field.format
                    JoyDateTimeField(
                        editor = fieldEditor,
                        format = format,
                        mode = mode,
                        onSignal = { fieldEditor.formEmit(it) }
                    )
                }

                is MultiSelectFieldEditor -> JoySelectField(
                    editor = fieldEditor,
                    mode = mode,
                    onSignal = { fieldEditor.formEmit(it) }
                )

                is DropdownFieldEditor -> JoyDropField(
                    editor = fieldEditor,
                    mode = mode,
                    grid = false,
                    onSignal = { fieldEditor.formEmit(it) }
                )

                is ImageFieldEditor -> JoyImageField(
                    editor = fieldEditor,
                    mode = mode,
                    onUpload = onUpload?.let { call -> suspend { call(FieldEvent(fieldEditor.field, page)) } },
                    onSignal = { fieldEditor.formEmit(it) }
                )

                is SignatureFieldEditor -> JoySignatureField(
                    editor = fieldEditor,
                    mode = mode,
                    onSignal = { fieldEditor.formEmit(it) }
                )

                is TableFieldEditor -> JoyTableField(
                    editor = fieldEditor,
                    page = page,
                    previewRows = 5,
                    mode = mode,
                    onUpload = onUpload,
                    onCapture = onCapture,
                    showUnsupportedColumns = showUnsupportedColumns
                )

                is TextAreaFieldEditor -> JoyTextArea(
                    editor = fieldEditor,
                    mode = mode,
                    onSignal = { fieldEditor.formEmit(it) }
                )

                is ChartFieldEditor -> JoyChartField(
                    editor = fieldEditor,
                    mode = mode,
                    onSignal = { fieldEditor.formEmit(it) }
                )

                is BlockFieldEditor -> {
                    // The same first-match lookup as for dates. A field with no position on this
                    // page is passed with a null position.
                    val position = page.positions.firstOrNull { it.field == fieldEditor.id }
                    JoyBlockField(
                        editor = fieldEditor,
                        position = position,
                    )
                }

                is BarcodeFieldEditor -> JoyBarcodeField(
                    page = page,
                    editor = fieldEditor,
                    mode = mode,
                    onCapture = onCapture
                )

                is RichTextFieldEditor -> JoyRichTextField(editor = fieldEditor)

                else -> JoylessField(
                    field = fieldEditor.field,
                    showUnsupportedFields = showUnsupportedFields
                )
            }

            // Hidden fields get no spacer, so they leave no 8 dp gap between visible fields.
            if (!fieldEditor.hidden.value) {
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}
