package telriren.editors

import cinematic.Live
import cinematic.MutableLive
import telriren.fields.TableField
import telriren.table.ColumnsEditor
import telriren.table.RowEditor
import telriren.table.RowsEditor

/** Edits a table's rows and columns, and the row form that edits the selected row. */
class TableFieldEditor(override val field: TableField) : FieldEditor(field) {
    val columns: ColumnsEditor = ColumnsEditor(field.columns) { rows.refresh() }
    val rows: RowsEditor = RowsEditor(field, columns)
    private val current = MutableLive(TableState())
    val state: Live<TableState> = current

    /** Opens the row form on the first selected row. */
    fun showRowForm() {
        current.value = TableState(rows.state.value.selected.firstOrNull())
    }

    fun hideRowForm() {
        current.value = TableState()
    }

    /** Checks the form's cells, so their columns show what they miss, and closes the form. */
    fun submit() {
        current.value.form?.let { form -> field.columns.forEach { form.col(it.id)?.validate() } }
        hideRowForm()
    }
}

/** [form] is the row the row form edits, or null while it is closed. */
data class TableState(val form: RowEditor? = null)
