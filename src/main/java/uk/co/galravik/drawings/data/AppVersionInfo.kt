/*
 * Pairs a version name with the URL of its APK as one immutable value.
 */
package uk.co.galravik.drawings.data

data class AppVersionInfo(
    val versionName: String,
    val apkUrl: String
)
