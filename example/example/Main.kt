/*
 * Opens a desktop window showing a Form over the sample document from exampleDocument, with the
 * form's callbacks printed to standard output or answered by AWT and Swing dialogs.
 * exampleDocument builds the fields, then two pages that place them by id, and hands both to
 * DocumentEditor, which gives each field an editor of its kind. pickImages answers uploads with
 * file URLs that Image can later read back. onCapture answers a capture request with text the user
 * types.
 */
package example

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import java.awt.FileDialog
import java.awt.Frame
import javax.swing.JOptionPane
import telriren.FieldPosition
import telriren.Form
import telriren.Page
import telriren.editors.DocumentEditor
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
import telriren.fields.chart.Axis
import telriren.fields.chart.Line
import telriren.fields.chart.Point
import telriren.fields.table.Column
import telriren.fields.table.Row
import telriren.fields.table.UnknownColumn
import telriren.utils.Option
import telriren.utils.Option2

/** A program that uses the library: a form over a small document, its events printed. */
@Suppress("DEPRECATION")
fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = "telriren example") {
        MaterialTheme {
            Surface(Modifier.fillMaxSize()) {
                // remember keeps one DocumentEditor for the life of the window. The editors store
                // values in the field objects, so building a fresh document on recomposition would
                // drop every edit. showUnsupportedFields lets the plain survey Field appear.
                // JOptionPane returns null on Cancel, which becomes an empty string.
                Form(
                    remember { exampleDocument() },
                    onUpload = { pickImages() },
                    onCapture = { JOptionPane.showInputDialog("Code of ${it.field.title}") ?: "" },
                    onFocus = { println("focus ${it.field.id} on ${it.page.id}") },
                    onBlur = { println("blur ${it.field.id} on ${it.page.id}") },
                    onFieldChange = { println("change ${it.field.id} on ${it.page.id}") },
                    showUnsupportedFields = true,
                    contentPadding = PaddingValues(16.dp),
                )
            }
        }
    }
}

/** Image files picked from disk, as file URLs. */
private fun pickImages(): List<String> {
    // The AWT dialog has no owner frame. Multiple mode must be set before isVisible, because
    // showing the load dialog blocks until the user closes it.
    val dialog = FileDialog(null as Frame?, "Images", FileDialog.LOAD).apply {
        isMultipleMode = true
        isVisible = true
    }
    // files is empty after Cancel, giving an empty list. Each file becomes a file: URI string,
    // which Image reads back through URI.toURL.
    return dialog.files.map { it.toURI().toString() }
}

/** Two pages with one field of every kind, a table with a column of every kind, and a chart of two lines. */
fun exampleDocument(): DocumentEditor {
    // Gray is marked deleted, so the menu JoyDropField builds leaves it out, while selected() can
    // still resolve it.
    val colors = listOf(Option("red", "Red"), Option("green", "Green"), Option("blue", "Blue"), Option("gray", "Gray", deleted = true))
    val sizes = listOf(Option2("s", "Small", "#bbf7d0"), Option2("m", "Medium", "#fde68a"), Option2("l", "Large", "#fecaca"))
    // Pages find fields by these ids. The size field reuses the colour options with multi false,
    // so each select replaces the selection. Table rows store option ids from sizes and may leave
    // cells out, as r2 does for serial.
    val fields = listOf(
        TextField("name", "Name", "Ada").apply { required = true; tip = Field.Tip(true, "Name", "As written on the passport") },
        TextAreaField("notes", "Notes"),
        NumberField("weight", "Weight (kg)", 12.5),
        DateField("due", "Due", format = "YYYY-MM-DD hh:mm a"),
        MultiSelectField("colors", "Colours", colors, multi = true, value = listOf("red")),
        MultiSelectField("size", "Size", colors, multi = false),
        DropdownField("shade", "Shade", colors),
        BarcodeField("code", "Code"),
        BlockField("notice", "Notice", "Please check every field"),
        RichTextField("about", "About", "Inspection of the north site"),
        ImageField("photos", "Photos"),
        SignatureField("signature", "Signature"),
        ChartField(
            "chart", "Readings", Axis("Day", 0.0, 10.0), Axis("Level", 0.0, 100.0), mutableListOf(
                Line("morning", "Morning", "Before work", listOf(Point("m1", "Mon", 1.0, 20.0), Point("m2", "Tue", 4.0, 60.0), Point("m3", "Wed", 8.0, 45.0))),
                Line("evening", "Evening", "After work", listOf(Point("e1", "Mon", 2.0, 80.0), Point("e2", "Tue", 6.0, 30.0))),
            ),
        ),
        TableField(
            "parts", "Parts", listOf(
                Column("part", "Part", Field.Type.text, required = true),
                Column("count", "Count", Field.Type.number),
                Column("made", "Made", Field.Type.date),
                Column("size", "Size", Field.Type.dropdown, sizes),
                Column("tags", "Tags", Field.Type.multiSelect, sizes),
                Column("serial", "Serial", Field.Type.barcode),
                Column("photo", "Photo", Field.Type.image),
                UnknownColumn("extra", "Extra"),
            ),
            listOf(
                Row("r1", mutableMapOf("part" to "Bolt", "count" to 12.0, "size" to "s", "tags" to listOf("s", "m"), "serial" to "B-1")),
                Row("r2", mutableMapOf("part" to "Nut", "count" to 30.0, "size" to "m")),
                Row("r3", mutableMapOf("part" to "Washer", "count" to 7.0, "size" to "l", "serial" to "W-3")),
            ),
        ),
        Field("survey", "Survey"),
    )
    // Page one comes first, so PagesEditor opens on it. Only the notice position is replaced by a
    // styled copy; the other positions keep their defaults.
    val pages = listOf(
        Page("one", "Page 1", listOf("name", "notes", "weight", "due", "colors", "size", "shade", "code", "notice", "about").map { FieldPosition(it) }
            .map { if (it.field == "notice") it.copy(fontColor = "#2563eb", fontWeight = "bold", fontSize = 16, textTransform = "uppercase") else it }),
        Page("two", "Page 2", listOf("photos", "signature", "chart", "parts", "survey").map { FieldPosition(it) }),
    )
    // PagesEditor starts on pages.first(), so an empty page list would throw here.
    return DocumentEditor(fields, pages)
}
