/*
 * Editors that read and write a document's fields in place: the Field objects stay the only store,
 * so a value written through an editor is what the field holds. Value editors delegate value to
 * the field's property. Selection editors store option ids, and the image editor stores
 * Attachments built from URLs.
 */
package telriren.editors

import cinematic.Live
import cinematic.MutableLive
import telriren.fields.BarcodeField
import telriren.fields.BlockField
import telriren.fields.DateField
import telriren.fields.DropdownField
import telriren.fields.Field
import telriren.fields.ImageField
import telriren.fields.MultiSelectField
import telriren.fields.NumberField
import telriren.fields.RichTextField
import telriren.fields.SignatureField
import telriren.fields.TextAreaField
import telriren.fields.TextField
import telriren.utils.Attachment
import telriren.utils.Option

/** Edits one field of a document; a value written through an editor is stored in its field. */
open class FieldEditor(field: Field) {
    open val field: Field = field
    val id: String get() = this.field.id
    /**
     * Built from the constructor parameter, because during base construction this.field would go
     * through the subclass override, whose backing field is not yet set. The flag holds
     * field.hidden as it was at construction.
     */
    val hidden: Live<Boolean> = MutableLive(field.hidden)
}

/** A Live view of snapshot state that [read] reads. */
internal fun <T> live(read: () -> T) = object : Live<T> {
    override val value: T get() = read()
}

/** An editor whose field holds one value. */
interface ValueEditor<T> {
    var value: T
}

class TextFieldEditor(override val field: TextField) : FieldEditor(field), ValueEditor<String?> {
    /**
     * Delegating to the property reference makes every get and set of value go to field.value.
     */
    override var value by field::value
}

class TextAreaFieldEditor(override val field: TextAreaField) : FieldEditor(field), ValueEditor<String?> {
    override var value by field::value
}

class NumberFieldEditor(override val field: NumberField) : FieldEditor(field), ValueEditor<Double?> {
    override var value by field::value
}

class DateFieldEditor(override val field: DateField) : FieldEditor(field), ValueEditor<Long?> {
    override var value by field::value
}

class SignatureFieldEditor(override val field: SignatureField) : FieldEditor(field), ValueEditor<String?> {
    override var value by field::value
}

class BarcodeFieldEditor(override val field: BarcodeField) : FieldEditor(field)

class BlockFieldEditor(override val field: BlockField) : FieldEditor(field)

class RichTextFieldEditor(override val field: RichTextField) : FieldEditor(field)

class MultiSelectFieldEditor(override val field: MultiSelectField) : FieldEditor(field) {
    val options: List<Option> get() = this.field.options

    /**
     * Results follow the order of options, not of the selection, and ids with no matching option
     * are dropped: value ["blue", "red"] gives Red, then Blue.
     */
    fun selected(): List<Option> = field.options.filter { it.id in field.value }

    /** Adds [option] to the selection; a single-select field keeps it alone. */
    fun select(option: Option) {
        // A single-select field's value is replaced: ["red"] becomes ["green"] after selecting
        // green. A multi field appends the id.
        field.value = if (field.multi) field.value + option.id else listOf(option.id)
    }

    fun unselect(option: Option) {
        field.value = field.value - option.id
    }
}

class DropdownFieldEditor(override val field: DropdownField) : FieldEditor(field) {
    val options: List<Option> get() = this.field.options

    /**
     * Null when no value is set or no option has that id; deleted options are searched too.
     */
    fun selected(): Option? = field.options.find { it.id == field.value }

    fun select(option: Option) {
        field.value = option.id
    }
}

class ImageFieldEditor(override val field: ImageField) : FieldEditor(field) {
    val value: List<Attachment> get() = this.field.value

    fun add(urls: List<String>) {
        field.value = field.value + urls.map(::Attachment)
    }

    fun remove(urls: List<String>) {
        // A copy, as the caller may clear its list afterwards.
        val gone = urls.toSet()
        field.value = field.value.filter { it.url !in gone }
    }

    /**
     * A null url gives an empty list, so nothing is removed.
     */
    fun remove(url: String?) = remove(listOfNotNull(url))
}
