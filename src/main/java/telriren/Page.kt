package telriren

/** A page of a document: its fields, in order, are those its [positions] place. */
data class Page(val id: String, val name: String, val positions: List<FieldPosition>)

/**
 * How a page shows the field [field] (its id): a date [format], a table's [displayType]
 * ("inputGroup" or the tabular default) and [columns], and the text style of a block field.
 */
data class FieldPosition(
    val field: String,
    val format: String? = null,
    val displayType: String? = null,
    val columns: List<Column>? = null,
    val fontColor: String? = null,
    val fontWeight: String? = null,
    val fontSize: Int? = null,
    val textTransform: String? = null,
    val textOverflow: String? = null,
    val textAlign: String? = null,
) {
    /** A table column as this page shows it. */
    data class Column(val id: String, val hidden: Boolean = false)
}

/** Whether a table column's cells pass their rules. */
sealed interface Validity

object Valid : Validity

object Invalid : Validity
