package com.dranozo.messenger.ui

import com.dranozo.messenger.api.AvatarCrop
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The crop a user or the server sends is kept inside the photo: centre 0..1, zoom 1..3. */
@RunWith(RobolectricTestRunner::class)
class ProfileCropTest {
    @Test
    fun cropValuesAreClamped() {
        assertEquals(AvatarCrop(1f, 0f, 3f), AvatarCrop.from(JSONObject("""{"x":1.7,"y":-0.2,"zoom":5}""")))
        assertEquals(AvatarCrop(0.25f, 0.5f, 1f), AvatarCrop.from(JSONObject("""{"x":0.25,"zoom":0.5}""")))
        assertEquals(AvatarCrop(), AvatarCrop.from(null))
    }
}
