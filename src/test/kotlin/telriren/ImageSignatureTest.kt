/*
 * Tests image and signature fields through the form helper. Images come from small temporary PNG
 * files written with toByteArray. Their file URLs are handed to the form by the onUpload callback,
 * and the test checks that they are stored as Attachments. The modal tests select tiles by
 * URL-based tags and remove them with the Remove button. Signature tests draw on the pad with a
 * swipe, use Undo and Redo, and submit a PNG data URL. They also check that deleting a stored
 * signature needs a second, confirming click.
 */
package telriren

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import telriren.fields.ImageField
import telriren.fields.SignatureField
import telriren.utils.Attachment
import telriren.utils.toByteArray

class ImageSignatureTest {
    @get:Rule
    val rule = createComposeRule()

    /** URLs of [count] small PNG files. */
    private fun images(count: Int) = (1..count).map { i ->
        File.createTempFile("image$i", ".png").apply { deleteOnExit(); writeBytes(toByteArray(ImageBitmap(4, 4))) }.toURI().toString()
    }

    @Test
    fun uploadedImagesAreAddedAndTheModalRemovesTheSelectedOnes() {
        val urls = images(3)
        val events = Events()
        val photos = ImageField("photos", "Photos")
        rule.form(document(photos), events, onUpload = { urls })
        // Clicking the preview label starts an upload through onUpload. Its URLs are appended as
        // Attachments.
        rule.onNodeWithTag("photos-preview-label").performClick()
        rule.waitForIdle()
        assertEquals(urls.map(::Attachment), photos.value)
        assertEquals(listOf("focus photos@p1", "change photos@p1", "blur photos@p1"), events.seen)
        // The label counts the images beyond the first: three images give "+2".
        rule.onNodeWithText("More +2").performClick()
        // Remove stays disabled until at least one image is selected.
        rule.onNode(hasText("Remove")).assertIsNotEnabled()
        rule.onNodeWithTag("photos-body-image-${urls[0]}").performClick()
        rule.onNodeWithTag("photos-body-image-${urls[2]}").performClick()
        rule.onNode(hasText("Remove")).assertIsEnabled().performClick()
        assertEquals(listOf(Attachment(urls[1])), photos.value)
        // The kept image's tile is gone too, so the modal is no longer showing.
        rule.onNodeWithTag("photos-body-image-${urls[1]}").assertDoesNotExist()
        // With a single image left, the label reads a plain "More" with no count.
        rule.onNodeWithText("More").assertExists()
    }

    @Test
    fun readonlyImagesOfferNeitherUploadNorRemove() {
        val urls = images(2)
        var uploads = 0
        val photos = ImageField("photos", "Photos")
        val shown = ImageField("shown", "Shown", urls.map(::Attachment))
        rule.form(document(photos, shown), mode = Mode.readonly, onUpload = { uploads++; urls })
        // In readonly mode this click must not call onUpload. The uploads count checks that.
        rule.onNodeWithTag("photos-preview-label").performClick()
        // This opens the modal of the already filled "shown" field, whose two images give "+1".
        rule.onNodeWithText("More +1").performClick()
        rule.onNodeWithTag("shown-body-upload").assertDoesNotExist()
        rule.onNodeWithText("Remove").assertDoesNotExist()
        assertEquals(0, uploads)
    }

    @Test
    fun theSignaturePadDrawsUndoesAndStoresAPng() {
        val events = Events()
        val signature = SignatureField("sig", "Signature")
        rule.form(document(signature), events)
        rule.onNodeWithTag("sig-body").performClick()
        // Submitting an empty pad leaves the capture dialog open.
        rule.onNodeWithTag("sig-capture-submit").performClick()
        rule.onNodeWithTag("sig-capture").assertExists()
        rule.onNodeWithTag("sig-capture").performTouchInput { swipe(Offset(100f, 150f), Offset(400f, 200f)) }
        rule.onNodeWithText("Undo").performClick()
        // Once the only stroke is undone there is nothing left to undo, so the Undo button goes
        // away.
        rule.onNodeWithText("Undo").assertDoesNotExist()
        rule.onNodeWithText("Redo").performClick()
        rule.onNodeWithTag("sig-capture-submit").performClick()
        // Redo brings the stroke back, and the submitted value is a base64 PNG data URL.
        assertTrue(signature.value!!.startsWith("data:image/png;base64,"))
        // The stored signature image appears only after a while, so the test waits up to 5 s for
        // it.
        rule.waitUntil(5000) { rule.onAllNodesWithContentDescription("signature").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf("focus sig@p1", "change sig@p1", "blur sig@p1"), events.seen)
    }

    @Test
    fun deletingAStoredSignatureNeedsConfirmingAndThenSubmitsNothing() {
        // This starts with a stored value, so a delete control is offered.
        val signature = SignatureField("sig", "Signature", "data:image/png;base64,")
        rule.form(document(signature))
        rule.onNodeWithTag("sig-body").performClick()
        rule.onNodeWithTag("sig-capture-delete").performClick()
        // Cancel keeps the signature, and a second delete is needed.
        rule.onNodeWithTag("sig-capture-delete-cancel").performClick()
        rule.onNodeWithTag("sig-capture-delete").performClick()
        rule.onNodeWithTag("sig-capture-delete-confirm").performClick()
        rule.onNodeWithTag("sig-capture-submit").performClick()
        // After confirming, submit stores null and closes the dialog.
        assertNull(signature.value)
        rule.onNodeWithTag("sig-capture").assertDoesNotExist()
    }
}
