package telriren.fields.table

import telriren.fields.Field
import telriren.utils.Option2

/** A table column; [options] are the choices of dropdown and multi-select columns. */
open class Column(
    val id: String,
    val title: String,
    val type: Field.Type,
    val options: List<Option2> = emptyList(),
    val required: Boolean = false,
)

/** A column of a kind this library does not know. */
class UnknownColumn(id: String, title: String) : Column(id, title, Field.Type.unknown)

/**
 * A table row: cell values by column id. Text and barcode cells hold a String, number cells a
 * Double, date cells seconds since the epoch, dropdown cells an option id, multi-select cells a list
 * of option ids and image cells a list of attachments.
 */
class Row(val id: String, val cells: MutableMap<String, Any?> = mutableMapOf())
