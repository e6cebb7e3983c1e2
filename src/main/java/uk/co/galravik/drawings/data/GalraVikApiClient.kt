/*
 * Wraps the drawings server's JSON API around one shared OkHttp client, keeping login state in
 * private SharedPreferences. Each network method switches to the IO dispatcher and calls baseUrl's
 * api.php with an action query. It parses the body as a JsonObject, and a literal true "success"
 * becomes Result.success while any other reply or thrown exception becomes Result.failure. Session
 * state lives in two stores: a per-host cookie map filled by the cookie jar, and a persisted
 * remember token that the jar re-adds when the map lacks it, so requests after a restart still
 * carry the session. Login and token restore also cache the user as JSON, which
 * restoreSessionIfPossible falls back on when the server cannot be reached.
 */
package uk.co.galravik.drawings.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import uk.co.galravik.drawings.model.DrawingRecord
import uk.co.galravik.drawings.model.Project
import uk.co.galravik.drawings.model.User
import uk.co.galravik.drawings.data.downloadApkUpdate as downloadApkUpdateBody
import uk.co.galravik.drawings.data.downloadBlueprintFile as downloadBlueprintFileBody
import uk.co.galravik.drawings.data.saveCloneDrawingOnServer as saveCloneDrawingOnServerBody
import uk.co.galravik.drawings.data.uploadBlueprintFileToServer as uploadBlueprintFileToServerBody
import uk.co.galravik.drawings.data.uploadDrawingPhoto as uploadDrawingPhotoBody

/**
 * Each instance owns its own OkHttpClient and cookie map. Instances built from the same Context
 * still share every preference, because they open the same preferences file name.
 */
class GalraVikApiClient(context: Context) {
    /**
     * Holds the base URL, current credentials, the saved-accounts list, the remember token and the
     * cached user under fixed keys, in a file private to the app.
     */
    private val prefs = context.getSharedPreferences("galravik_api_prefs", Context.MODE_PRIVATE)
    /**
     * Parses every response and serialises stored objects; internal visibility exposes it, like
     * httpClient, to other code in the same module.
     */
    internal val gson = Gson()
    /**
     * Content type attached to every POST body built in this class.
     */
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    // In-memory cookie store keyed by host
    private val cookieStore = mutableMapOf<String, MutableList<Cookie>>()

    /**
     * A stalled connect longer than 30 s, or a read or write longer than 60 s, makes execute()
     * throw, and each method's catch turns that into Result.failure.
     */
    internal val httpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .cookieJar(object : CookieJar {
            // API calls run at once on the IO dispatcher, so saving and loading cookies both hold the jar's lock.
            @Synchronized
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                // Cookies are grouped by the request host alone, so domain and path attributes
                // play no part in which list a cookie joins.
                val host = url.host
                val hostCookies = cookieStore.getOrPut(host) { mutableListOf() }
                cookies.forEach { newCookie ->
                    hostCookies.removeAll { it.name == newCookie.name }
                    hostCookies.add(newCookie)

                    // Extract galravik_remember_token and save it directly for session keep alive
                    if (newCookie.name == "galravik_remember_token" && newCookie.value.isNotBlank()) {
                        // Writing the token to prefs lets it outlive the process, and
                        // loadForRequest re-adds it once the in-memory map has been lost.
                        saveRememberToken(newCookie.value)
                    }
                }
            }

            // Shares the jar's lock with saveFromResponse, so a request never reads a host list
            // while a response is rewriting it.
            @Synchronized
            override fun loadForRequest(url: HttpUrl): List<Cookie> {
                val host = url.host
                // Works on a copy, so adding the injected token cookie never changes cookieStore
                // itself.
                val stored = cookieStore[host]?.toMutableList() ?: mutableListOf()

                // Automatically inject saved remember_token if cookie isn't retained in active RAM,
                // for the drawings server's host alone (an update link may point elsewhere)
                val savedToken = getRememberToken()
                // All three conditions must hold: a non-blank saved token, a request host equal to
                // baseUrl's host, and no cookie of that name already stored. A baseUrl that cannot
                // be parsed gives a null host and no injection, and a cookie held in memory always
                // wins over the saved value.
                if (!savedToken.isNullOrBlank() && host == baseUrl.toHttpUrlOrNull()?.host && stored.none { it.name == "galravik_remember_token" }) {
                    stored.add(
                        Cookie.Builder()
                            .domain(host)
                            .path("/")
                            .name("galravik_remember_token")
                            .value(savedToken)
                            .build()
                    )
                }
                return stored
            }
        })
        .build()

    var baseUrl: String
        get() = prefs.getString("base_url", "https://drawings-server.example") ?: "https://drawings-server.example"
        set(value) {
            val clean = value.trim()
            prefs.edit().putString("base_url", if (clean.startsWith("http")) clean else "https://$clean").apply()
        }

    /**
     * Defaults to true until the user turns it off.
     */
    var rememberCredentials: Boolean
        get() = prefs.getBoolean("remember_credentials", true)
        set(value) = prefs.edit().putBoolean("remember_credentials", value).apply()

    /**
     * The setter trims the email, while savedPassword below stores its value untouched.
     */
    var savedEmail: String
        get() = prefs.getString("saved_email", "") ?: ""
        set(value) = prefs.edit().putString("saved_email", value.trim()).apply()

    var savedPassword: String
        get() = prefs.getString("saved_password", "") ?: ""
        set(value) = prefs.edit().putString("saved_password", value).apply()

    // Saved accounts list, stored as JSON (up to 5 profiles)
    fun getSavedAccounts(): List<SavedAccount> {
        // A list that was never stored yields an empty list without attempting a parse.
        val raw = prefs.getString("saved_accounts_list", null) ?: return emptyList()
        return try {
            // SavedAccountListType supplies the generic list type; malformed JSON, or a parse that
            // returns null, gives an empty list instead of an exception.
            gson.fromJson<List<SavedAccount>>(raw, SavedAccountListType().type) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Normalises the server text the same way as the baseUrl setter but does not change baseUrl
     * itself.
     */
    fun saveAccountCredentials(serverUrl: String, email: String, password: String, userName: String) {
        val cleanServer = serverUrl.trim()
        val fullServerUrl = if (cleanServer.startsWith("http")) cleanServer else "https://$cleanServer"
        val cleanEmail = email.trim()

        // Always save as main current credentials
        savedEmail = cleanEmail
        savedPassword = password

        val accounts = getSavedAccounts().toMutableList()
        // An entry is a duplicate only when both email and server match, ignoring case, so one
        // email on two servers keeps two entries.
        accounts.removeAll { it.email.equals(cleanEmail, ignoreCase = true) && it.serverUrl.equals(fullServerUrl, ignoreCase = true) }
        // The newest entry goes to index 0, so take(5) drops the oldest. Saving a sixth new
        // account drops the last entry, while re-saving an existing one just moves it to the
        // front.
        accounts.add(0, SavedAccount(fullServerUrl, cleanEmail, password, userName))

        // Keep only the 5 most recent profiles
        val capped = accounts.take(5)
        prefs.edit().putString("saved_accounts_list", gson.toJson(capped)).apply()
    }

    fun removeSavedAccount(email: String) {
        val cleanEmail = email.trim()
        // Matches on email alone, so the same email saved under several servers is removed from
        // all of them.
        val accounts = getSavedAccounts().filter { !it.email.equals(cleanEmail, ignoreCase = true) }
        prefs.edit().putString("saved_accounts_list", gson.toJson(accounts)).apply()

        // If the removed account was the saved one, fall back to the first remaining account
        if (savedEmail.equals(cleanEmail, ignoreCase = true)) {
            // Falls back to the most recent remaining account, or to empty strings when none
            // remain.
            savedEmail = accounts.firstOrNull()?.email ?: ""
            savedPassword = accounts.firstOrNull()?.password ?: ""
        }
    }

    fun saveRememberToken(token: String?) {
        // A null token removes the key, since SharedPreferences treats putString with null as a
        // removal.
        prefs.edit().putString("remember_token", token).apply()
    }

    /**
     * Null when no token was ever saved or it has been cleared.
     */
    fun getRememberToken(): String? = prefs.getString("remember_token", null)

    fun saveCachedUser(user: User?) {
        // Passing null clears the cache, so restoreSessionIfPossible then has no offline fallback.
        if (user == null) {
            prefs.edit().remove("cached_user").apply()
        } else {
            prefs.edit().putString("cached_user", gson.toJson(user)).apply()
        }
    }

    fun getCachedUser(): User? {
        val raw = prefs.getString("cached_user", null) ?: return null
        return try {
            // A cached value that no longer parses as a User is treated as no cached user.
            gson.fromJson(raw, User::class.java)
        } catch (_: Exception) {
            null
        }
    }

    // -----------------------------------------------
    // Authentication
    // -----------------------------------------------

    suspend fun login(email: String, password: String): Result<User> = withContext(Dispatchers.IO) {
        // The email is trimmed and the password sent as entered, both inside a JSON body.
        try {
            val payload = JsonObject().apply {
                addProperty("email", email.trim())
                addProperty("password", password)
            }

            val req = Request.Builder()
                .url("$baseUrl/api.php?action=login")
                .post(payload.toString().toRequestBody(jsonMediaType))
                .build()

            // A null body throws with the HTTP code. A body that is not a JSON object, including
            // an empty one that Gson parses to null, fails in the next lines and ends in the
            // catch.
            httpClient.newCall(req).execute().use { resp ->
                val bodyStr = resp.body?.string() ?: throw Exception("Empty server response (HTTP ${resp.code})")
                val json = gson.fromJson(bodyStr, JsonObject::class.java)

                // Only a literal true counts; a missing or false flag takes the error branch.
                if (json.get("success")?.asBoolean == true) {
                    val user = gson.fromJson(json.get("user"), User::class.java)
                    // The top-level "token" field wins over the user's rememberToken. When both
                    // are blank, the previously saved token is left in place.
                    val newToken = json.get("token")?.asString ?: user.rememberToken
                    if (!newToken.isNullOrBlank()) {
                        saveRememberToken(newToken)
                    }
                    // Caching the user here is what lets restoreSessionIfPossible succeed later
                    // without the network.
                    saveCachedUser(user)
                    Result.success(user)
                } else {
                    // The message comes from "error", then "message", then a fixed fallback.
                    val errMsg = json.get("error")?.asString ?: json.get("message")?.asString ?: "Invalid credentials"
                    Result.failure(Exception(errMsg))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * A success does not prove the server accepted the token. Whenever the token is missing,
     * rejected or the call throws, a cached user is returned if one exists.
     */
    suspend fun restoreSessionIfPossible(): Result<User> = withContext(Dispatchers.IO) {
        val token = getRememberToken()
        if (token.isNullOrBlank()) {
            val fallback = getCachedUser()
            if (fallback != null) return@withContext Result.success(fallback)
            return@withContext Result.failure(Exception("No saved session"))
        }

        try {
            val payload = JsonObject().apply {
                addProperty("token", token)
            }

            val req = Request.Builder()
                .url("$baseUrl/api.php?action=token_login")
                .post(payload.toString().toRequestBody(jsonMediaType))
                .build()

            httpClient.newCall(req).execute().use { resp ->
                val bodyStr = resp.body?.string() ?: ""
                val json = gson.fromJson(bodyStr, JsonObject::class.java)
                // Needs both a true success flag and a "user" field before the response is
                // trusted.
                if (json?.get("success")?.asBoolean == true && json.has("user")) {
                    val user = gson.fromJson(json.get("user"), User::class.java)
                    saveCachedUser(user)
                    Result.success(user)
                } else {
                    val fallback = getCachedUser()
                    if (fallback != null) Result.success(fallback) else Result.failure(Exception("Session expired"))
                }
            }
        } catch (e: Exception) {
            val fallback = getCachedUser()
            if (fallback != null) Result.success(fallback) else Result.failure(e)
        }
    }

    // -----------------------------------------------
    // Data Input Endpoints
    // -----------------------------------------------

    suspend fun fetchServerData(userId: Int): Result<ServerSyncPayload> = withContext(Dispatchers.IO) {
        try {
            // Re-sign in silently via token if possible (to refresh cookie cache)
            val token = getRememberToken()
            if (!token.isNullOrBlank()) {
                // Failures of this token login are swallowed, and its response is closed unread.
                // Its Set-Cookie headers still pass through the cookie jar, so the data request
                // below carries the refreshed session.
                runCatching {
                    val tokPayload = JsonObject().apply { addProperty("token", token) }
                    val tokReq = Request.Builder()
                        .url("$baseUrl/api.php?action=token_login")
                        .post(tokPayload.toString().toRequestBody(jsonMediaType))
                        .build()
                    httpClient.newCall(tokReq).execute().close()
                }
            }

            // Main data fetch request
            val req = Request.Builder()
                .url("$baseUrl/api.php?action=get_project_data&user_id=$userId&_cb=${System.currentTimeMillis()}")
                .get()
                .build()

            // The _cb timestamp makes each URL unique, so no cache keyed by URL can answer with an
            // older reply.
            httpClient.newCall(req).execute().use { resp ->
                val bodyStr = resp.body?.string() ?: throw Exception("Empty response")
                val root = gson.fromJson(bodyStr, JsonObject::class.java)

                // A non-true flag throws with the server's error text, and the outer catch turns
                // it into Result.failure.
                if (root.get("success")?.asBoolean != true) {
                    val err = root.get("error")?.asString ?: "Failed to load project data"
                    throw Exception(err)
                }

                // A missing "data" object makes the following has() call throw, which also ends in
                // Result.failure.
                val dataObj = root.getAsJsonObject("data")
                // Prefers the user sent with the data and otherwise uses the cached one, which may
                // be null.
                val currentUser = if (dataObj.has("user")) {
                    gson.fromJson(dataObj.get("user"), User::class.java)
                } else {
                    getCachedUser()
                }

                val projects: List<Project> = if (dataObj.has("projects")) {
                    gson.fromJson(dataObj.get("projects"), ProjectListType().type)
                } else emptyList()

                // Gson builds each record with the no-arg constructor, whose localId default saw id 0,
                // so each takes its "srv_<id>" here once its id is set.
                val drawings: List<DrawingRecord> = if (dataObj.has("drawings")) {
                    // For example, a record with id 42 gets localId "srv_42".
                    gson.fromJson<List<DrawingRecord>>(dataObj.get("drawings"), DrawingRecordListType().type)
                        .map { it.copy(localId = "srv_${it.id}") }
                } else emptyList()

                // Fetch the users list; failures here are ignored
                val usersList = mutableListOf<User>()
                // Only a reply with success true and a "data" field adds users; any other reply or
                // thrown error leaves usersList empty while the sync still succeeds.
                runCatching {
                    val uReq = Request.Builder()
                        .url("$baseUrl/api.php?action=get_users")
                        .get()
                        .build()
                    httpClient.newCall(uReq).execute().use { uResp ->
                        val uBody = uResp.body?.string()
                        if (!uBody.isNullOrBlank()) {
                            val uJson = gson.fromJson(uBody, JsonObject::class.java)
                            if (uJson.get("success")?.asBoolean == true && uJson.has("data")) {
                                val list = gson.fromJson<List<User>>(uJson.get("data"), UserListType().type)
                                usersList.addAll(list)
                            }
                        }
                    }
                }

                // The payload's user may be null when neither the server nor the cache supplied
                // one.
                Result.success(ServerSyncPayload(currentUser, projects, drawings, usersList))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * The aliased helper takes the destination file first and the remote path or data URL second.
     */
    suspend fun downloadBlueprintFile(remotePathOrDataUrl: String, destFile: File): Result<File> = withContext(Dispatchers.IO) {
        downloadBlueprintFileBody(destFile, remotePathOrDataUrl)
    }

    suspend fun uploadBlueprintFileToServer(userId: Int, projectId: Int, name: String, file: File): Result<Int> = withContext(Dispatchers.IO) {
        // The helper receives the file first, then the ids and the name, and its Result is
        // returned unchanged.
        uploadBlueprintFileToServerBody(file, userId, projectId, name)
    }

    suspend fun saveCloneDrawingOnServer(userId: Int, projectId: Int, newName: String, dataUrlPng: String): Result<Int> = withContext(Dispatchers.IO) {
        // Arguments pass straight through to the helper in the same order, and this wrapper only
        // moves the call onto the IO dispatcher.
        saveCloneDrawingOnServerBody(userId, projectId, newName, dataUrlPng)
    }

    suspend fun uploadDrawingPhoto(projectId: Int, photoFile: File): Result<String> = withContext(Dispatchers.IO) {
        // The helper's Result<String> is returned as it is.
        uploadDrawingPhotoBody(projectId, photoFile)
    }

    suspend fun checkDrawingUpdates(userId: Int): Result<List<DrawingUpdateMeta>> = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("$baseUrl/api.php?action=check_drawing_updates&user_id=$userId&_cb=${System.currentTimeMillis()}")
                .get()
                .build()
            httpClient.newCall(req).execute().use { resp ->
                val str = resp.body?.string() ?: throw Exception("Empty response")
                val json = gson.fromJson(str, JsonObject::class.java)
                // Requires a "drawings" field; a field holding JSON null parses to null and
                // becomes an empty list.
                if (json.get("success")?.asBoolean == true && json.has("drawings")) {
                    val list: List<DrawingUpdateMeta>? = gson.fromJson(json.get("drawings"), DrawingUpdateMetaListType().type)
                    Result.success(list ?: emptyList())
                } else {
                    val err = json.get("error")?.asString ?: "Failed to check updates"
                    Result.failure(Exception(err))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // -----------------------------------------------
    // OTA Updates
    // -----------------------------------------------

    suspend fun checkAppVersion(): Result<AppVersionInfo> = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("$baseUrl/api.php?action=check_app_version&_cb=${System.currentTimeMillis()}")
                .get()
                .build()

            httpClient.newCall(req).execute().use { resp ->
                val str = resp.body?.string() ?: throw Exception("Empty response")
                val json = gson.fromJson(str, JsonObject::class.java)
                if (json.get("success")?.asBoolean == true) {
                    // A missing version name becomes an empty string rather than a failure.
                    val vName = json.get("version_name")?.asString?.trim() ?: ""
                    // With no apk_url, the link is built from baseUrl and the version. For
                    // example, version "2.1" gives "$baseUrl/GalraVikDrawings-v2.1.apk".
                    val apkUrl = json.get("apk_url")?.asString?.trim().let { url ->
                        if (url.isNullOrBlank()) "$baseUrl/GalraVikDrawings-v$vName.apk"
                        else url
                    }
                    Result.success(AppVersionInfo(vName, apkUrl))
                } else {
                    // The server's own error text is not used here.
                    Result.failure(Exception("Version check failed"))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun downloadApkUpdate(apkUrl: String, destFile: File, onProgress: (Int) -> Unit): Result<File> = withContext(Dispatchers.IO) {
        // The destination, URL and onProgress callback are handed to the helper, which runs under
        // the IO dispatcher set by this wrapper.
        downloadApkUpdateBody(destFile, apkUrl, onProgress)
    }

    suspend fun deleteDrawingOnServer(userId: Int, drawingId: Int): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val payload = JsonObject().apply {
                // Both ids go in the JSON body rather than the query string.
                addProperty("user_id", userId)
                addProperty("drawing_id", drawingId)
            }
            val req = Request.Builder()
                .url("$baseUrl/api.php?action=delete_drawing")
                .post(payload.toString().toRequestBody(jsonMediaType))
                .build()
            httpClient.newCall(req).execute().use { resp ->
                val str = resp.body?.string() ?: throw Exception("Empty response")
                val json = gson.fromJson(str, JsonObject::class.java)
                if (json.get("success")?.asBoolean == true) {
                    Result.success(Unit)
                } else {
                    val err = json.get("error")?.asString ?: "Delete failed"
                    Result.failure(Exception(err))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * Sends only the drawing id and ratio, with no user id.
     */
    suspend fun updateDrawingScaleOnServer(drawingId: Int, scaleRatio: Double): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val payload = JsonObject().apply {
                addProperty("drawing_id", drawingId)
                addProperty("scale_ratio", scaleRatio)
            }
            val req = Request.Builder()
                .url("$baseUrl/api.php?action=update_drawing_scale")
                .post(payload.toString().toRequestBody(jsonMediaType))
                .build()
            httpClient.newCall(req).execute().use { resp ->
                val str = resp.body?.string() ?: ""
                val json = gson.fromJson(str, JsonObject::class.java)
                if (json?.get("success")?.asBoolean == true) {
                    Result.success(Unit)
                } else {
                    val err = json?.get("error")?.asString ?: "Failed to save scale"
                    Result.failure(Exception(err))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // -----------------------------------------------
    // Annotation APIs
    // -----------------------------------------------

    /**
     * Fetch the annotation snapshot of a drawing.
     */
    suspend fun fetchDrawingAnnotation(drawingId: Int): Result<DrawingAnnotationSnapshot> = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("$baseUrl/api.php?action=get_drawing_annotation&drawing_id=$drawingId&_cb=${System.currentTimeMillis()}")
                .get()
                .build()
            httpClient.newCall(req).execute().use { resp ->
                val str = resp.body?.string() ?: throw Exception("Empty response")
                val json = gson.fromJson(str, JsonObject::class.java)
                // Also requires a "drawing" field, whose contents are mapped onto
                // DrawingAnnotationSnapshot.
                if (json?.get("success")?.asBoolean == true && json.has("drawing")) {
                    val snapshot = gson.fromJson(json.get("drawing"), DrawingAnnotationSnapshot::class.java)
                    Result.success(snapshot)
                } else {
                    val errStr = json?.get("error")?.asString ?: "Failed to fetch drawing annotation"
                    Result.failure(Exception(errStr))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Save a drawing's annotations on the server; scale_ratio is only sent when positive.
     */
    suspend fun saveAnnotationToServer(
        drawingId: Int,
        annotatedDataUrl: String = "",
        annotationsDataJson: String,
        userId: Int,
        scaleRatio: Double? = null
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val payload = JsonObject().apply {
                addProperty("drawing_id", drawingId)
                // With the default argument, an empty string is sent as annotated_path.
                addProperty("annotated_path", annotatedDataUrl)
                addProperty("annotations_data", annotationsDataJson)
                addProperty("user_id", userId)
                // A ratio of 0.0, a negative ratio, or null leaves the key out of the payload
                // entirely.
                if (scaleRatio != null && scaleRatio > 0.0) {
                    addProperty("scale_ratio", scaleRatio)
                }
            }

            val req = Request.Builder()
                .url("$baseUrl/api.php?action=save_annotation")
                .post(payload.toString().toRequestBody(jsonMediaType))
                .build()

            httpClient.newCall(req).execute().use { resp ->
                val str = resp.body?.string() ?: throw Exception("Empty response")
                val json = gson.fromJson(str, JsonObject::class.java)
                if (json.get("success")?.asBoolean == true) {
                    Result.success(Unit)
                } else {
                    // The message comes from "error", then "message", then a fixed fallback, as in
                    // login.
                    val errStr = json.get("error")?.asString ?: json.get("message")?.asString ?: "Failed to save annotations on server"
                    Result.failure(Exception(errStr))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
