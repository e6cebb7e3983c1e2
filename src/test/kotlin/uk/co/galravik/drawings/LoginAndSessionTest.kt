/*
 * Checks the view model's start, sign-in, failed sign-in, offline phone mode and sign-out against
 * the mock server. Results are read from its flags, the stored accounts and cached user, and the
 * requests the server recorded. View models settle before their state is read, since their work
 * resumes on the main looper.
 */
package uk.co.galravik.drawings

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import uk.co.galravik.drawings.data.GalraVikApiClient
import uk.co.galravik.drawings.data.SavedAccount
import uk.co.galravik.drawings.model.Project

class LoginAndSessionTest : ServerTestBase() {

    @Test
    fun startsOnLoginWithoutCachedUserAndOnDashboardWithOne() {
        // No cached user in storage means the start stays on login.
        assertFalse(newViewModel().isAuthenticatedOrOfflineReady)

        val vm = signedInViewModel()
        assertTrue(vm.isAuthenticatedOrOfflineReady)
        assertEquals("Ann", vm.currentUser?.name)
        assertTrue(vm.isConnectedToServer) // the start's silent refresh reached the server
    }

    @Test
    fun signInConnectsAndSavesTheAccount() {
        val vm = newViewModel()
        slowActions += "get_project_data" // keeps the sign-in banner up until the refresh lands
        vm.loginToServer(url, "ann@site.uk", "secret", savePassword = true)

        // The role "pm" from the login reply shows as "(PM)".
        waitUntil { vm.statusBannerMessage == "Connected as Ann (PM)" }
        assertTrue(vm.isAuthenticatedOrOfflineReady)
        assertTrue(sent("login").single().contains("\"password\":\"secret\""))
        settle(vm)
        // savePassword = true stores the account with the user's name from the reply.
        assertEquals(listOf(SavedAccount(url, "ann@site.uk", "secret", "Ann")), vm.apiClient.getSavedAccounts())
        assertEquals("Ann", GalraVikApiClient(app).getCachedUser()?.name)
        assertEquals(listOf("Tower"), vm.projects.map { it.name })
    }

    @Test
    fun signInFailureShowsBannerAndStaysOnLogin() {
        replies["login"] = json("success" to false, "error" to "Wrong password")
        val vm = newViewModel()
        vm.loginToServer(url, "ann@site.uk", "nope")
        settle(vm)

        assertEquals("Login failed: Wrong password", vm.statusBannerMessage)
        assertFalse(vm.isAuthenticatedOrOfflineReady)
        // A failed sign-in stores no account.
        assertTrue(vm.apiClient.getSavedAccounts().isEmpty())
    }

    @Test
    fun offlinePhoneModeOpensDashboardWithoutServer() {
        val vm = newViewModel()
        vm.enterOfflinePhoneMode()
        // In offline mode the refresh sends no get_project_data, as checked below.
        vm.refreshFromServer()
        settle(vm)

        assertTrue(vm.isAuthenticatedOrOfflineReady)
        assertFalse(vm.isConnectedToServer)
        // The offline user has id -1, and the single project is a local one.
        assertEquals(-1, vm.currentUser?.id)
        assertEquals(listOf(Project(1, "Local Phone Blueprints")), vm.projects)
        assertTrue(sent("get_project_data").isEmpty())
    }

    @Test
    fun signOutForgetsTheSessionSoTheNextStartShowsLogin() {
        val vm = newViewModel()
        vm.loginToServer(url, "ann@site.uk", "secret")
        settle(vm)
        vm.logout()

        assertFalse(vm.isAuthenticatedOrOfflineReady)
        assertNull(vm.currentUser)
        assertNull(vm.apiClient.getRememberToken())
        // A fresh view model reading the same app storage starts on login, so sign-out cleared the
        // cached user.
        assertFalse(newViewModel().isAuthenticatedOrOfflineReady)
    }
}
