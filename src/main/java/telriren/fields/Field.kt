package telriren.fields

import telriren.utils.Attachment
import telriren.utils.Option
import telriren.fields.chart.Axis
import telriren.fields.chart.Line
import telriren.fields.table.Column
import telriren.fields.table.Row

/**
 * A field of a document. Each kind below holds its own value; a field of no known kind is shown
 * only as unsupported.
 */
open class Field(val id: String, val title: String) {
    var tip: Tip = Tip()
    var disabled: Boolean = false
    var required: Boolean = false
    var hidden: Boolean = false

    /** The kinds of table columns. */
    enum class Type { text, number, date, dropdown, multiSelect, barcode, image, signature, block, progress, unknown }

    class Tip(val visible: Boolean = false, val title: String = "", val description: String = "")
}

class TextField(id: String, title: String, var value: String? = null) : Field(id, title)

class TextAreaField(id: String, title: String, var value: String? = null) : Field(id, title)

class NumberField(id: String, title: String, var value: Double? = null) : Field(id, title)

/** [value] is in milliseconds since the epoch; [format] is a pattern such as "YYYY-MM-DD hh:mm a". */
class DateField(id: String, title: String, var value: Long? = null, val format: String? = null) : Field(id, title)

/** [value] holds the ids of the selected options; [multi] false allows one at most. */
class MultiSelectField(
    id: String,
    title: String,
    val options: List<Option>,
    val multi: Boolean = true,
    var value: List<String> = emptyList(),
) : Field(id, title)

/** [value] is the id of the picked option. */
class DropdownField(id: String, title: String, val options: List<Option>, var value: String? = null) : Field(id, title)

class ImageField(id: String, title: String, var value: List<Attachment> = emptyList()) : Field(id, title)

/** [value] is the signature as a PNG data URI or an image URL. */
class SignatureField(id: String, title: String, var value: String? = null) : Field(id, title)

class BarcodeField(id: String, title: String, var value: String? = null) : Field(id, title)

/** Static text, styled by its page position. */
class BlockField(id: String, title: String, var value: String? = null) : Field(id, title)

class RichTextField(id: String, title: String, var value: String? = null) : Field(id, title)

class ChartField(id: String, title: String, val x: Axis, val y: Axis, val lines: MutableList<Line>) : Field(id, title)

class TableField(id: String, title: String, val columns: List<Column>, var value: List<Row> = emptyList()) : Field(id, title)
