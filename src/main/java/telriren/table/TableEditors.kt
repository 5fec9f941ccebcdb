package telriren.table

import cinematic.Live
import cinematic.MutableLive
import java.util.UUID
import telriren.Invalid
import telriren.Valid
import telriren.Validity
import telriren.editors.live
import telriren.fields.Field
import telriren.fields.TableField
import telriren.fields.table.Column
import telriren.fields.table.Row
import telriren.utils.Option2

/**
 * The table's rows: all of them ([haystack]), those the column filters let through in their sort
 * order ([filtered], null while no filter or sort applies), and the [selected] ones.
 */
data class RowsState(val haystack: List<RowEditor>, val filtered: List<RowEditor>?, val selected: List<RowEditor>)

/** A row shown at [number], counted from 1. */
data class RowPlacement(val editor: RowEditor, val number: Int)

sealed interface Selection {
    object None : Selection
    object Some : Selection
    object All : Selection
}

class RowsEditor(private val field: TableField, private val columns: ColumnsEditor) {
    private val editors = mutableMapOf<String, RowEditor>()
    private val current = MutableLive(RowsState(emptyList(), null, emptyList()))
    val state: Live<RowsState> = current
    val move = RowMover()

    init {
        refresh()
    }

    /** Adds an empty row at the end; with [select] it becomes the selection. */
    fun append(select: Boolean = false) {
        val row = newRow()
        field.value = field.value + row
        refresh(if (select) listOf(row.id) else null)
    }

    fun addAfter(id: String) = insertAfter(id, newRow())

    /** Copies each selected row below itself. */
    fun duplicate() = current.value.selected.forEach { insertAfter(it.row.id, Row(newId(), it.row.cells.toMutableMap())) }

    /** Deletes the selected rows. */
    fun delete() {
        val gone = current.value.selected.map { it.row.id }.toSet()
        field.value = field.value.filter { it.id !in gone }
        gone.forEach { editors.remove(it) }
        columns.forget(gone)
        refresh(emptyList())
    }

    fun selection(): Selection = current.value.let {
        when (it.selected.size) {
            0 -> Selection.None
            it.haystack.size -> Selection.All
            else -> Selection.Some
        }
    }

    fun selectAll() = refresh(field.value.map { it.id })

    fun unSelectAll() = refresh(emptyList())

    fun isSelected(row: RowEditor) = row in current.value.selected

    fun select(row: RowEditor) = refresh(current.value.selected.map { it.row.id } + row.row.id)

    fun unselect(row: RowEditor) = refresh(current.value.selected.map { it.row.id } - row.row.id)

    inner class RowMover {
        fun top(id: String) = moveTo(id) { 0 }

        fun up(id: String) = moveTo(id) { it - 1 }

        fun down(id: String) = moveTo(id) { it + 1 }

        fun bottom(id: String) = moveTo(id) { field.value.lastIndex }

        private fun moveTo(id: String, to: (Int) -> Int) {
            val rows = field.value.toMutableList()
            val from = rows.indexOfFirst { it.id == id }
            if (from < 0) return
            rows.add(to(from).coerceIn(0, rows.lastIndex), rows.removeAt(from))
            field.value = rows
            refresh()
        }
    }

    /** Builds the state anew from the field's rows and the column filters; [selected] are row ids. */
    internal fun refresh(selected: List<String>? = null) {
        val haystack = field.value.map { row -> editors.getOrPut(row.id) { RowEditor(row, columns) } }
        val ids = selected ?: current.value.selected.map { it.row.id }
        current.value = RowsState(haystack, columns.apply(haystack), haystack.filter { it.row.id in ids })
    }

    private fun insertAfter(id: String, row: Row) {
        val rows = field.value.toMutableList()
        rows.add(rows.indexOfFirst { it.id == id } + 1, row)
        field.value = rows
        refresh()
    }

    private fun newRow() = Row(newId())

    private fun newId() = UUID.randomUUID().toString()
}

/** A row and the editors of its cells. */
class RowEditor(val row: Row, private val columns: ColumnsEditor) {
    private val cells = mutableMapOf<String, CellEditor>()

    /** The editor of the row's cell in the column [columnId], or null when there is no such column. */
    fun col(columnId: String?): CellEditor? {
        val column = columns.all.find { it.id == columnId } ?: return null
        return cells.getOrPut(column.id) {
            if (column.type == Field.Type.date) DateCellEditor(row, column, columns) else CellEditor(row, column, columns)
        }
    }
}

/** Edits one cell; [id] names it in test tags. */
open class CellEditor(private val row: Row, val column: Column, private val columns: ColumnsEditor) {
    val id = "${row.id}-${column.id}"
    private val current = MutableLive(row.cells[column.id])
    val value: Live<Any?> = current

    fun set(value: Any?) {
        row.cells[column.id] = value
        current.value = value
        validate()
    }

    /** Marks the cell's column invalid while the cell is required and empty. */
    fun validate() {
        val empty = current.value.let { it == null || it == "" || (it is List<*> && it.isEmpty()) }
        columns.mark(column.id, row.id, !(column.required && empty))
    }
}

/** The editor of a date cell; [date] is in seconds since the epoch. */
class DateCellEditor(row: Row, column: Column, columns: ColumnsEditor) : CellEditor(row, column, columns) {
    val date: Live<Long?> = live { value.value as Long? }
}

enum class SortingOption { None, Ascending, Descending }

/** The filter of one column: the [value] that cells must match, and the [sort] order. */
sealed class ColumnFilter {
    abstract val column: Column
    abstract val value: Any?
    abstract val sort: SortingOption

    /** Whether it narrows or orders the rows. */
    val applied get() = value != null || sort != SortingOption.None

    data class TextColumnFilter(override val column: Column, override val value: String? = null, override val sort: SortingOption = SortingOption.None) : ColumnFilter()

    data class BarcodeColumnFilter(override val column: Column, override val value: String? = null, override val sort: SortingOption = SortingOption.None) : ColumnFilter()

    data class NumberColumnFilter(override val column: Column, override val value: Double? = null, override val sort: SortingOption = SortingOption.None) : ColumnFilter()

    data class DropdownColumnFilter(override val column: Column, override val value: Option2? = null, override val sort: SortingOption = SortingOption.None) : ColumnFilter()

    data class MultiselectColumnFilter(override val column: Column, override val value: Option2? = null, override val sort: SortingOption = SortingOption.None) : ColumnFilter()

    fun matches(cell: Any?): Boolean = when (this) {
        is TextColumnFilter, is BarcodeColumnFilter -> (cell as? String)?.contains(value as String, ignoreCase = true) == true
        is NumberColumnFilter -> (cell as? Number)?.toDouble() == value
        is DropdownColumnFilter -> cell == value?.id
        is MultiselectColumnFilter -> (cell as? List<*>)?.contains(value?.id) == true
    }

    fun with(value: Any?, sort: SortingOption = this.sort): ColumnFilter = when (this) {
        is TextColumnFilter -> copy(value = value as String?, sort = sort)
        is BarcodeColumnFilter -> copy(value = value as String?, sort = sort)
        is NumberColumnFilter -> copy(value = value as Double?, sort = sort)
        is DropdownColumnFilter -> copy(value = value as Option2?, sort = sort)
        is MultiselectColumnFilter -> copy(value = value as Option2?, sort = sort)
    }
}

/**
 * The [current] filter, of the selected column, the [filters] of every column, and the rows whose
 * cells fail their rules, by column id.
 */
data class ColumnState(
    val current: ColumnFilter? = null,
    val filters: Map<String, ColumnFilter> = emptyMap(),
    val invalid: Map<String, Set<String>> = emptyMap(),
) {
    fun validity(column: Column): Validity = if (invalid[column.id].isNullOrEmpty()) Valid else Invalid

    fun isFiltered(column: Column) = filters[column.id]?.applied == true
}

/** The filters and validity of the columns [all]; [onFilter] is told when the filters change. */
class ColumnsEditor(internal val all: List<Column>, private val onFilter: () -> Unit) {
    private val current = MutableLive(ColumnState())
    val state: Live<ColumnState> = current

    /** Shows the filter of [column]; null, or a column that can't be filtered, shows none. */
    fun select(column: Column?) {
        val filter = column?.let { current.value.filters[it.id] ?: newFilter(it) }
        current.value = current.value.copy(current = filter)
    }

    /** Text, barcode and number columns match the typed text. */
    fun filter(text: String) = update { it.with(if (it is ColumnFilter.NumberColumnFilter) text.toDoubleOrNull() else text.ifEmpty { null }) }

    /** Dropdown and multi-select columns match the option. */
    fun filter(option: Option2?) = update { it.with(option) }

    /** Moves the selected column's order on, None to Ascending to Descending; other columns go unsorted. */
    fun sort() {
        val filter = current.value.current ?: return
        val sort = SortingOption.entries[(filter.sort.ordinal + 1) % SortingOption.entries.size]
        val others = current.value.filters.mapValues { it.value.with(it.value.value, SortingOption.None) }
        current.value = current.value.copy(filters = others)
        update { it.with(it.value, sort) }
    }

    /** Removes the selected column's filter and hides the filter row. */
    fun clearFilter() {
        val filter = current.value.current ?: return
        current.value = current.value.copy(current = null, filters = current.value.filters - filter.column.id)
        onFilter()
    }

    fun areFiltersApplied() = current.value.filters.values.any { it.applied }

    /** The rows the filters let through, in the sort order; null while none applies. */
    internal fun apply(rows: List<RowEditor>): List<RowEditor>? {
        val filters = current.value.filters.values.filter { it.applied }
        if (filters.isEmpty()) return null
        val matching = rows.filter { row -> filters.all { it.value == null || it.matches(row.row.cells[it.column.id]) } }
        val sort = filters.find { it.sort != SortingOption.None } ?: return matching
        val sorted = matching.sortedWith(compareBy { sortKey(sort.column, it.row.cells[sort.column.id]) })
        return if (sort.sort == SortingOption.Descending) sorted.reversed() else sorted
    }

    /** Cells of choice columns sort by their options' values, others by their own value. */
    private fun sortKey(column: Column, cell: Any?): Comparable<*>? = when {
        column.options.isEmpty() -> cell as Comparable<*>?
        else -> (cell as? List<*> ?: listOfNotNull(cell)).joinToString { id -> column.options.find { it.id == id }?.value.orEmpty() }
    }

    internal fun mark(columnId: String, rowId: String, valid: Boolean) {
        val rows = current.value.invalid[columnId].orEmpty().let { if (valid) it - rowId else it + rowId }
        current.value = current.value.copy(invalid = current.value.invalid + (columnId to rows))
    }

    /** Drops the validity of deleted rows. */
    internal fun forget(rowIds: Set<String>) {
        current.value = current.value.copy(invalid = current.value.invalid.mapValues { it.value - rowIds })
    }

    private fun update(change: (ColumnFilter) -> ColumnFilter) {
        val filter = change(current.value.current ?: return)
        current.value = current.value.copy(current = filter, filters = current.value.filters + (filter.column.id to filter))
        onFilter()
    }

    private fun newFilter(column: Column): ColumnFilter? = when (column.type) {
        Field.Type.text -> ColumnFilter.TextColumnFilter(column)
        Field.Type.barcode -> ColumnFilter.BarcodeColumnFilter(column)
        Field.Type.number -> ColumnFilter.NumberColumnFilter(column)
        Field.Type.dropdown -> ColumnFilter.DropdownColumnFilter(column)
        Field.Type.multiSelect -> ColumnFilter.MultiselectColumnFilter(column)
        else -> null
    }
}
