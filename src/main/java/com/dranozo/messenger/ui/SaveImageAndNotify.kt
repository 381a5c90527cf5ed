/*
 * Saves the image at the URL to the gallery, then clears the saving flag whatever the outcome. A
 * short toast reports whether the save succeeded.
 */
package com.dranozo.messenger.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dranozo.messenger.util.saveImageUrlToGallery

internal suspend fun saveImageAndNotify(
	context: Context,
	current: String,
	saving: MutableState<Boolean>
) {
	val ok = saveImageUrlToGallery(context, current)
	saving.value = false
	Toast.makeText(
		context,
		if (ok) "Сохранено в галерею" else "Не удалось сохранить",
		Toast.LENGTH_SHORT
	).show()
}
