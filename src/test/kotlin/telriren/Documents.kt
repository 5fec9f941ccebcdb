package telriren

import androidx.compose.ui.test.junit4.ComposeContentTestRule
import telriren.editors.DocumentEditor
import telriren.fields.Field

/** A page that places [fields] (their ids) in order. */
fun page(id: String, vararg fields: String) = Page(id, "Page $id", fields.map { FieldPosition(it) })

/** A document of [fields] on one page, "p1", unless [pages] are given. */
fun document(vararg fields: Field, pages: List<Page> = listOf(page("p1", *fields.map { it.id }.toTypedArray()))) =
    DocumentEditor(fields.toList(), pages)

/** The events that a form reports, as "focus name@p1". */
class Events {
    val seen = mutableListOf<String>()
    fun record(kind: String): (FieldEvent) -> Unit = { seen += "$kind ${it.field.id}@${it.page.id}" }
}

/** Shows [editor] in a Form as a program joins it, its events going to [events]. */
@Suppress("DEPRECATION")
fun ComposeContentTestRule.form(
    editor: DocumentEditor,
    events: Events = Events(),
    mode: Mode = Mode.fill,
    pageId: String? = null,
    navigation: Boolean = true,
    showUnsupportedFields: Boolean = false,
    onUpload: (suspend (FieldEvent) -> List<String>)? = null,
    onCapture: (suspend (FieldEvent) -> String)? = null,
    showUnsupportedColumns: Boolean = true,
) = setContent {
    Form(
        editor, mode, onUpload, onCapture, pageId, navigation,
        onBlur = events.record("blur"), onFocus = events.record("focus"), onFieldChange = events.record("change"),
        showUnsupportedFields = showUnsupportedFields, showUnsupportedColumns = showUnsupportedColumns,
    )
}
