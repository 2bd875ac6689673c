package com.belmevik.magicadminpro.downloads

import android.net.Uri

/** A file saved to Downloads: a content URI other apps can be granted, its name and type. */
data class SavedFileResult(
    val uri: Uri,
    val displayName: String,
    val mimeType: String
)
