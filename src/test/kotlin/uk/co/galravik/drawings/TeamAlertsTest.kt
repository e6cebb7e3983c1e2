/*
 * Exercises team-change alerts. BlueprintNotificationManager compares a poll of drawing metadata
 * with a stored baseline for the given server url and user id. It returns alerts only for drawings
 * that changed or newly appeared. The view model runs that poll live, raises the banner, and keeps
 * the unread count and alert history.
 */
package uk.co.galravik.drawings

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import uk.co.galravik.drawings.data.BlueprintAlertItem
import uk.co.galravik.drawings.data.BlueprintNotificationManager
import uk.co.galravik.drawings.data.DrawingUpdateMeta
import uk.co.galravik.drawings.model.PageAnnotations
import uk.co.galravik.drawings.model.PinAnnotation

class TeamAlertsTest : ServerTestBase() {

    private fun updates(vararg metas: Map<String, Any>) = json("success" to true, "drawings" to metas.toList())

    @Test
    fun ownSaveStaysQuietWhileATeamChangeAlerts() {
        replies["check_drawing_updates"] = updates(meta(7, "Ground floor", "Bob", "h1"), meta(8, "First floor", "Bob", "h1"))
        // Both drawings start with hash h1, and the start records them as already seen.
        val vm = signedInViewModel() // its start seeds the baseline

        // This phone saves drawing 7; the server then reports Ann's new signature for it.
        replies["check_drawing_updates"] = updates(meta(7, "Ground floor", "Ann", "h2"), meta(8, "First floor", "Bob", "h1"))
        // The save runs while the update reply already names Ann with h2 for drawing 7.
        vm.saveAnnotations(vm.drawings.single(), mutableMapOf(1 to PageAnnotations(pins = mutableListOf(PinAnnotation(5f, 5f)))), null)
        settle(vm)
        assertEquals("Saved on phone & synced to GalraVik team server!", vm.statusBannerMessage)
        // A manager without this run's in-memory save marks: only the stored baseline keeps it quiet.
        val afterOwnSave = runBlocking { vm.apiClient.checkDrawingUpdates(3) }.getOrThrow()
        assertTrue(BlueprintNotificationManager(app).processServerDrawingMeta(url, 3, afterOwnSave).isEmpty())

        // Bob changes drawing 8: the live poll (every 10 s) raises the alert and its banner.
        replies["check_drawing_updates"] = updates(meta(7, "Ground floor", "Ann", "h2"), meta(8, "First floor", "Bob", "h3"))
        // Advancing the main looper by 10 seconds lets the live poll fire once and see drawing 8
        // move from h1 to h3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        waitUntil { vm.unreadAlertsCount == 1 }
        settle(vm)
        assertEquals("🔔 Bob updated \"First floor\" (Tower)", vm.statusBannerMessage)
        assertEquals(listOf(8), vm.recentAlerts.map { it.drawingId })

        vm.markAlertsRead()
        // Marking read zeroes the unread count but keeps the history entry.
        assertEquals(0 to 1, vm.unreadAlertsCount to vm.recentAlerts.size)
        vm.clearAlertHistory()
        // A new manager also finds no alerts, so clearing reaches storage, not just the view
        // model.
        assertTrue(vm.recentAlerts.isEmpty() && BlueprintNotificationManager(app).getRecentAlerts().isEmpty())
    }

    @Test
    fun newTeamUploadsAlertButReadOnlyOriginalsDoNot() {
        val manager = BlueprintNotificationManager(app)
        val known = DrawingUpdateMeta(id = 7, name = "Ground floor", updatedAt = "t1")
        // Seeding stores drawing 7 as known before the poll arrives.
        manager.seedBaselineIfEmpty(url, 3, listOf(known))
        val poll = listOf(
            known,
            DrawingUpdateMeta(id = 9, name = "Site (Original - Read Only)", updatedAt = "t1"),
            DrawingUpdateMeta(id = 10, name = "Roof", projectName = null, updatedByName = "", updatedAt = "t1")
        )
        val alerts = manager.processServerDrawingMeta(url, 3, poll)

        // Drawing 9's read-only original name keeps it out of the alerts. Drawing 10's missing
        // project and empty editor fall back to "Project" and "A team member". The timestamp is
        // copied from the result because it is set when processed.
        assertEquals(listOf(BlueprintAlertItem(10, "Roof", "Project", "A team member", true, alerts[0].timestamp)), alerts)
        assertTrue(manager.processServerDrawingMeta(url, 3, poll).isEmpty()) // both joined the baseline
    }

    @Test
    fun testNotificationIsPostedForASampleDrawing() {
        // The notification permission is granted before the view model starts, so the post below
        // is not refused for lack of it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val vm = signedInViewModel()
        vm.sendTestPushNotification()

        assertEquals("Sent test push notification for \"Ground floor\"!", vm.statusBannerMessage)
        val posted = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        // The title carries the sample drawing's project, "Tower".
        assertEquals("📐 Blueprint Updated • Tower", shadowOf(posted).contentTitle.toString())
    }

    @Test
    fun openFromNotificationFetchesAndOpensTheDrawing() {
        val vm = signedInViewModel()
        // Drawing 7 is fetched from the server, and its file is served from
        // files["/uploads/7.png"].
        vm.openDrawingByIdFromNotification(7)
        settle(vm)

        val opened = vm.activeEditingDrawing
        // A local file path shows the drawing's image was downloaded before it opened.
        assertNotNull(opened?.localFilePath)
        assertEquals(7, opened!!.id)
    }
}
