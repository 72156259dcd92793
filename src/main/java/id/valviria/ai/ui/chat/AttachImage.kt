/*
 * Prepares the picked image URI and writes the outcome into the caller's Compose state: the
 * prepared image, or the failure's message as the error.
 */
package id.valviria.ai.ui.chat

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

internal suspend fun attachImage(
    context: Context,
    uri: Uri,
    imageError: MutableState<String?>,
    imageAttachment: MutableState<ImageAttachment?>,
    attachment: MutableState<Attachment?>
) {
    prepareImage(context, uri)
        .onSuccess { prepared ->
            imageError.value = null
            imageAttachment.value = prepared
            // A new image attachment clears any other attachment, so only one is kept.
            attachment.value = null
        }
        .onFailure { imageError.value = it.message }
}
