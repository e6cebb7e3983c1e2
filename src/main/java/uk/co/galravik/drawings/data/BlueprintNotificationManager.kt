/*
 * Detects team uploads and edits of drawings by comparing polled per-drawing signatures with a
 * baseline kept in SharedPreferences, keyed by server URL and user id, and posts Android
 * notifications for the differences. Callers seed or adjust the baseline with seedBaselineIfEmpty
 * and updateBaselineForDrawing, then hand each poll result to processServerDrawingMeta, which
 * writes the new baseline back, posts one notification per alert and prepends the alerts to a
 * 25-item history. markDrawingSavedOnThisPhone records an in-memory save time per drawing, so
 * changes seen within 25 seconds of it are absorbed into the baseline without an alert. A separate
 * path posts one notification per distinct app version string.
 */
package uk.co.galravik.drawings.data

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import uk.co.galravik.drawings.MainActivity
import uk.co.galravik.drawings.R

/**
 * Blueprint update notifications monitor.
 * - Compares polled drawing signatures against a stored baseline.
 * - Raises system notifications when drawings are uploaded or updated.
 * - Suppresses alerts if changes originated from this exact device (tracks timestamps).
 */
class BlueprintNotificationManager(private val context: Context) {

    /**
     * Holds the baseline maps for each server and user, the recent alert history and the last
     * notified app version.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("galravik_push_notifications", Context.MODE_PRIVATE)

    private val gson = Gson()

    // Tracks drawings saved on this exact phone: drawingId -> localSaveTimestampMs
    private val localPhoneSavesMs: ConcurrentHashMap<Int, Long> = ConcurrentHashMap()

    init {
        // The channel must exist before anything is posted with CHANNEL_ID, so it is created as
        // soon as the manager is built.
        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Blueprint Updates",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Alerts when project team members upload or edit blueprints"
            enableVibration(true)
            enableLights(true)
        }
        // If the service lookup fails, the safe cast yields null and the channel is silently not
        // created.
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        nm?.createNotificationChannel(channel)
    }

    fun hasNotificationPermission(): Boolean {
        // Android 13 and later need the runtime POST_NOTIFICATIONS grant, while older versions
        // only have the user's app-level on/off switch.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        }
    }

    /**
     * Records that this device just saved the drawing.
     * Prepares the exclusion filter to prevent self-notifications.
     */
    fun markDrawingSavedOnThisPhone(drawingId: Int) {
        // Ids of zero or below are ignored; the map lives only in memory, so the suppression is
        // lost when this instance is recreated.
        if (drawingId > 0) {
            localPhoneSavesMs[drawingId] = System.currentTimeMillis()
        }
    }

    /**
     * Sets initial baseline signatures when none are stored yet.
     * Never popup notifications during the first poll pass.
     */
    fun seedBaselineIfEmpty(baseUrl: String, userId: Int, metas: List<DrawingUpdateMeta>) {
        val key = stateKey(baseUrl, userId)
        val existing = prefs.contains(key)
        // An empty list stores nothing, which leaves the key absent, so the first
        // processServerDrawingMeta call seeds the baseline instead.
        if (!existing && metas.isNotEmpty()) {
            // If two metas share an id, associate keeps the later signature.
            val initialMap = metas.associate { it.id.toString() to it.signature }
            prefs.edit().putString(key, gson.toJson(initialMap)).apply()
        }
    }

    /**
     * Silently updates baseline signature for a single drawing.
     */
    fun updateBaselineForDrawing(baseUrl: String, userId: Int, drawingId: Int, metas: List<DrawingUpdateMeta>) {
        val key = stateKey(baseUrl, userId)
        // A missing or unparseable stored baseline is treated as empty.
        val known: MutableMap<String, String?> = try {
            val json = prefs.getString(key, null)
            if (json == null) mutableMapOf() else {
                val type = object : TypeToken<MutableMap<String, String?>>() {}.type
                gson.fromJson(json, type) ?: mutableMapOf()
            }
        } catch (_: Exception) {
            mutableMapOf()
        }

        // If the drawing is not in the list, nothing is written.
        val targetDrawing = metas.firstOrNull { it.id == drawingId }
        if (targetDrawing != null) {
            known[drawingId.toString()] = targetDrawing.signature
            prefs.edit().putString(key, gson.toJson(known)).apply()
        }
    }

    /**
     * Compare polled server meta signatures with cached baseline signatures.
     * Returns the list of new alerts raised for team uploads and updates.
     */
    fun processServerDrawingMeta(baseUrl: String, userId: Int, metas: List<DrawingUpdateMeta>): List<BlueprintAlertItem> {
        val key = stateKey(baseUrl, userId)
        val existingJson = prefs.getString(key, null)

        // The first poll for a server and user only records signatures and returns no alerts, so
        // existing drawings never trigger a burst of notifications.
        if (existingJson == null) {
            val initialMap = metas.associate { it.id.toString() to it.signature }
            prefs.edit().putString(key, gson.toJson(initialMap)).apply()
            return emptyList()
        }

        val known: MutableMap<String, String?> = try {
            val type = object : TypeToken<MutableMap<String, String?>>() {}.type
            gson.fromJson(existingJson, type) ?: mutableMapOf()
        } catch (_: Exception) {
            mutableMapOf()
        }

        val currentTime = System.currentTimeMillis()
        // Formatted once per call, so every alert from one poll shares the same label.
        val formattedTime = java.text.SimpleDateFormat("HH:mm • dd MMM", Locale.UK).format(Date())

        val discoveredAlerts = mutableListOf<BlueprintAlertItem>()

        for (meta in metas) {
            val idStr = meta.id.toString()
            val serverSig = meta.signature
            val cachedSig = known[idStr]

            if (cachedSig == null) {
                // New drawing fetched from server: add to baseline and alert unless it is a read-only original
                known[idStr] = serverSig

                // Drawings whose name contains this marker still join the baseline but never raise
                // an alert.
                if (!meta.name.contains("(Original - Read Only)")) {
                    val localSaveTime = localPhoneSavesMs[meta.id] ?: 0L
                    // With no recorded save the time is 0, so the difference is huge and the alert
                    // goes out; a save 10,000 ms ago gives 10,000 ≤ 25,000, so the alert is
                    // suppressed.
                    val isRecentLocalSave = (currentTime - localSaveTime) <= SELF_SAVE_SUPPRESS_WINDOW_MS

                    if (!isRecentLocalSave) {
                        val alertItem = BlueprintAlertItem(
                            drawingId = meta.id,
                            drawingName = meta.name,
                            projectName = meta.projectName ?: "Project",
                            editorName = meta.updatedByName?.takeIf { it.isNotBlank() } ?: "A team member",
                            isNewUpload = true,
                            timestamp = formattedTime
                        )
                        discoveredAlerts += alertItem
                        postAndroidSystemNotification(alertItem)
                    }
                }
            } else if (cachedSig != serverSig) {
                // Drawing revision mutated! Check if this was updated on THIS exact phone
                known[idStr] = serverSig

                // The same 25-second window applies to changed signatures, so a save made on this
                // phone is absorbed silently.
                val localSaveTime = localPhoneSavesMs[meta.id] ?: 0L
                val isRecentLocalSave = (currentTime - localSaveTime) <= SELF_SAVE_SUPPRESS_WINDOW_MS

                if (!isRecentLocalSave) {
                    // Update performed by another collaborator: trigger alert.
                    val alertItem = BlueprintAlertItem(
                        drawingId = meta.id,
                        drawingName = meta.name,
                        projectName = meta.projectName ?: "Project",
                        editorName = meta.updatedByName?.takeIf { it.isNotBlank() } ?: "A team member",
                        isNewUpload = false,
                        timestamp = formattedTime
                    )
                    discoveredAlerts += alertItem
                    postAndroidSystemNotification(alertItem)
                }
            }
        }

        // The baseline is written even when every change was suppressed, so those changes are not
        // reported on the next poll; drawings missing from this poll keep their stored entries.
        prefs.edit().putString(key, gson.toJson(known)).apply()

        if (discoveredAlerts.isNotEmpty()) {
            // Append to recent local alert history (keep latest 25)
            val history = getRecentAlerts().toMutableList()
            // New alerts go in front, so the history stays newest first.
            history.addAll(0, discoveredAlerts)
            // Only the 25 newest are kept; older entries are dropped.
            val limited = history.take(25)
            prefs.edit().putString("recent_alerts_v1", gson.toJson(limited)).apply()
        }

        return discoveredAlerts
    }

    fun getRecentAlerts(): List<BlueprintAlertItem> {
        // No stored history gives an empty list, and so does JSON that cannot be parsed.
        val json = prefs.getString("recent_alerts_v1", null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<BlueprintAlertItem>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun clearRecentAlerts() {
        prefs.edit().remove("recent_alerts_v1").apply()
    }

    /**
     * Posts a system notification for the alert.
     */
    fun postAndroidSystemNotification(alert: BlueprintAlertItem) {
        // Without permission nothing is posted, but processServerDrawingMeta still records the
        // alert in the history.
        if (!hasNotificationPermission()) return

        val titleText = if (alert.isNewUpload) {
            "📐 New Drawing Uploaded • ${alert.projectName}"
        } else {
            "📐 Blueprint Updated • ${alert.projectName}"
        }

        val subtext = if (alert.isNewUpload) {
            "${alert.editorName} uploaded \"${alert.drawingName}\"."
        } else {
            "${alert.editorName} saved changes to \"${alert.drawingName}\"."
        }

        val detailLine = "$subtext\nTap to open & sync blueprint."

        val launchIntent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top of the task, so
            // it receives the drawing id through a new intent.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_OPEN_DRAWING_ID, alert.drawingId)
        }

        // Using the drawing id as the request code gives each drawing its own PendingIntent, so
        // taps open the right drawing; FLAG_UPDATE_CURRENT refreshes the extra when the same
        // drawing alerts again.
        val pendingIntent = PendingIntent.getActivity(
            context,
            alert.drawingId,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_galravik_logo)
            .setColor(0xFFF59E0B.toInt())
            .setContentTitle(titleText)
            .setContentText(subtext)
            .setStyle(NotificationCompat.BigTextStyle().bigText(detailLine))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
        val notification: Notification = builder.build()

        // Any exception raised while posting is swallowed, so a failed notification does not break
        // the poll.
        runCatching {
            val managerCompat = NotificationManagerCompat.from(context)
            // Keep notification ids within a bounded range per drawing
            val notifId = 10_000 + ((alert.drawingId.coerceAtLeast(1)) % 50_000)
            // Ids fall in 10,000 to 59,999: drawing 7 gives 10,007 and so does drawing 50,007, so
            // the later notification replaces the earlier one; ids of zero or below become 10,001.
            managerCompat.notify(notifId, notification)
        }
    }

    /**
     * Helper to post a sample test message directly.
     */
    fun sendTestNotification(projectName: String, drawingId: Int, drawingName: String) {
        val time = java.text.SimpleDateFormat("HH:mm • dd MMM", Locale.UK).format(Date())
        // Goes straight to posting, without touching the baseline or the alert history.
        val fakeAlert = BlueprintAlertItem(
            drawingId = drawingId,
            drawingName = drawingName,
            projectName = projectName,
            editorName = "Project Team",
            isNewUpload = false,
            timestamp = time
        )
        postAndroidSystemNotification(fakeAlert)
    }

    /**
     * Sends a Android System status bar notification for a new app release.
     * Runs exactly once per unique version notification string.
     */
    fun notifyAppUpdateAvailableOnce(latestVersion: String) {
        if (latestVersion.isBlank()) return
        
        val lastNotifiedVersion = prefs.getString("notified_app_update_version", null)
        // An exact string match means any new value, even one that differs only in format,
        // notifies again.
        if (lastNotifiedVersion == latestVersion) return

        // Seal current version as notified
        prefs.edit().putString("notified_app_update_version", latestVersion).apply()

        // Verify system notifications rights
        if (!hasNotificationPermission()) return

        // Construct an intent opening MainActivity
        val launchIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        // Request code and notification id 99901 lie outside the 10,000 to 59,999 range used for
        // drawings, so this notification never replaces a drawing alert.
        val pendingIntent = PendingIntent.getActivity(
            context,
            99901,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val titleText = "🚀 GalraVik BluePrint v$latestVersion Available"
        val bodyText = "Tap to open the app and install the new update in 1 tap."

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_galravik_logo)
            .setColor(0xFFF59E0B.toInt())
            .setContentTitle(titleText)
            .setContentText(bodyText)
            .setStyle(NotificationCompat.BigTextStyle().bigText("A newer version of GalraVik BluePrint (v$latestVersion) is ready. Tap to open the app and update with 1 tap."))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
        val notification: Notification = builder.build()

        runCatching {
            NotificationManagerCompat.from(context).notify(99901, notification)
        }
    }

    private fun stateKey(baseUrl: String, userId: Int): String {
        val urlKey = baseUrl.lowercase().replace(Regex("[^a-z0-9]"), "_")
        return "known_dwg_sigs_${urlKey}_$userId"
    }

    companion object {
        /**
         * Shared by the drawing alerts and the app-update notification.
         */
        const val CHANNEL_ID = "galravik_blueprint_updates"
        /**
         * Intent extra that carries the drawing id to MainActivity when a drawing alert is tapped.
         */
        const val EXTRA_OPEN_DRAWING_ID = "extra_open_drawing_id"
        /**
         * Changes seen within this many milliseconds of a local save are treated as this phone's
         * own edits.
         */
        private const val SELF_SAVE_SUPPRESS_WINDOW_MS = 25_000L
    }
}
