/*
 * Four storage states, from cloud-only through downloaded and offline-modified to local-only.
 */
package uk.co.galravik.drawings.model

enum class StorageSyncState { CLOUD_ONLY, DOWNLOADED, MODIFIED_OFFLINE, LOCAL_ONLY }
