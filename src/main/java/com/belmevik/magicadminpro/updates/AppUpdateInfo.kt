package com.belmevik.magicadminpro.updates

/** An update announced by the server, with the download link already resolved and checked. */
data class AppUpdateInfo(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val downloadUrl: String,
    val expectedSha256: String,
    val changelog: String,
    val forceUpdate: Boolean
)
