package telriren.editors

import cinematic.Live
import cinematic.MutableLive
import telriren.Page
import telriren.fields.BarcodeField
import telriren.fields.BlockField
import telriren.fields.ChartField
import telriren.fields.DateField
import telriren.fields.DropdownField
import telriren.fields.Field
import telriren.fields.ImageField
import telriren.fields.MultiSelectField
import telriren.fields.NumberField
import telriren.fields.RichTextField
import telriren.fields.SignatureField
import telriren.fields.TableField
import telriren.fields.TextAreaField
import telriren.fields.TextField

/** Edits a document: its [fields], each with an editor of its kind, shown page by page. */
class DocumentEditor(fields: List<Field>, pages: List<Page>) {
    val pages = PagesEditor(pages)
    val fields = FieldsEditor(fields.associate { it.id to editorOf(it) }, pages)
}

/** The pages of a document and the one shown. */
class PagesEditor(pages: List<Page>) {
    private val current = MutableLive(PagesState(pages, pages.first()))
    val state: Live<PagesState> = current

    /** Shows the page [pageId]; null or an id of no page leaves the current page. */
    fun navigate(pageId: String?) {
        val page = current.value.pages.find { it.id == pageId } ?: return
        current.value = current.value.copy(page = page)
    }
}

data class PagesState(val pages: List<Page>, val page: Page)

class FieldsEditor(private val editors: Map<String, FieldEditor>, private val pages: List<Page>) {
    /** The editors of the fields that the page [pageId] places, in its order. */
    fun from(pageId: String): List<FieldEditor> =
        pages.find { it.id == pageId }?.positions.orEmpty().mapNotNull { editors[it.field] }
}

private fun editorOf(field: Field): FieldEditor = when (field) {
    is TextField -> TextFieldEditor(field)
    is TextAreaField -> TextAreaFieldEditor(field)
    is NumberField -> NumberFieldEditor(field)
    is DateField -> DateFieldEditor(field)
    is MultiSelectField -> MultiSelectFieldEditor(field)
    is DropdownField -> DropdownFieldEditor(field)
    is ImageField -> ImageFieldEditor(field)
    is SignatureField -> SignatureFieldEditor(field)
    is BarcodeField -> BarcodeFieldEditor(field)
    is BlockField -> BlockFieldEditor(field)
    is RichTextField -> RichTextFieldEditor(field)
    is ChartField -> ChartFieldEditor(field)
    is TableField -> TableFieldEditor(field)
    else -> FieldEditor(field)
}
