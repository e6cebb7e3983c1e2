package uk.co.galravik.drawings

import android.app.Application
import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import java.io.File
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.job
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.galravik.drawings.data.GalraVikApiClient
import uk.co.galravik.drawings.data.LocalBlueprintStore
import uk.co.galravik.drawings.model.DrawingRecord
import uk.co.galravik.drawings.model.StorageSyncState
import uk.co.galravik.drawings.model.User
import uk.co.galravik.drawings.ui.DrawingsViewModel

fun json(vararg fields: Pair<String, Any?>): String = Gson().toJson(mapOf(*fields))

/**
 * FileProvider keeps its paths in a static cache, which would still hold an earlier test's data
 * folder: each Robolectric test has its own.
 */
internal fun clearFileProviderCache() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

/**
 * Statics that outlive a test: the activity's view model factory keeps the first test's Application,
 * and Compose's UI dispatcher keeps its marks for a dispatch that the emptied main looper dropped,
 * which would stall every later screen.
 */
internal fun clearScreenHostStatics() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach {
        AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(ui, false)
    }
}

/**
 * A MockWebServer answering `api.php?action=…` from [replies] (one JSON body per action) and plain
 * paths from [files]; every request is kept as (action or path, body). The app's stored server
 * setting points at it before any client or view model starts, so nothing reaches the default host.
 */
@RunWith(RobolectricTestRunner::class)
abstract class ServerTestBase {
    lateinit var app: Application
    lateinit var url: String
    private val web = MockWebServer()
    val replies = ConcurrentHashMap<String, String>()
    val files = ConcurrentHashMap<String, ByteArray>()
    val slowActions: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val requests = CopyOnWriteArrayList<Pair<String, String>>()

    val ann = mapOf("id" to 3, "name" to "Ann", "email" to "ann@site.uk", "role" to "pm", "company_id" to 1)
    private val bob = mapOf("id" to 4, "name" to "Bob", "email" to "bob@site.uk", "role" to "engineer", "company_id" to 1)

    fun drawing(id: Int, name: String) = mapOf(
        "id" to id, "project_id" to 5, "project_name" to "Tower", "name" to name,
        "original_path" to "uploads/$id.png", "updated_by" to 4, "updated_by_name" to "Bob",
        "updated_at" to "2024-01-01 10:00"
    )

    fun meta(id: Int, name: String, by: String, hash: String) = mapOf(
        "id" to id, "project_id" to 5, "project_name" to "Tower", "name" to name,
        "updated_by_name" to by, "updated_at" to "2024-01-01 10:00", "annotations_hash" to hash
    )

    fun projectData(vararg drawings: Map<String, Any>) = json("success" to true, "data" to mapOf(
        "user" to ann,
        "projects" to listOf(mapOf("id" to 5, "name" to "Tower", "company_id" to 1)),
        "drawings" to drawings.toList()
    ))

    @Before
    fun startServer() {
        app = RuntimeEnvironment.getApplication()
        clearFileProviderCache()
        clearScreenHostStatics()
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val reqUrl = request.requestUrl!!
                val action = reqUrl.queryParameter("action")
                requests += (action ?: reqUrl.encodedPath) to request.body.readUtf8()
                if (action == null) {
                    val bytes = files[reqUrl.encodedPath] ?: return MockResponse().setResponseCode(404)
                    return MockResponse().setBody(Buffer().write(bytes))
                }
                val reply = MockResponse().setBody(replies[action] ?: json("success" to false, "error" to "no $action"))
                return if (action in slowActions) reply.setHeadersDelay(400, TimeUnit.MILLISECONDS) else reply
            }
        }
        web.start(InetAddress.getByName("127.0.0.1"), 0)
        url = "http://127.0.0.1:${web.port}"
        GalraVikApiClient(app).baseUrl = url

        replies["login"] = json("success" to true, "user" to ann, "token" to "tok-ann")
        replies["token_login"] = json("success" to true, "user" to ann)
        replies["get_project_data"] = projectData(drawing(7, "Ground floor"))
        replies["get_users"] = json("success" to true, "data" to listOf(ann, bob))
        replies["check_drawing_updates"] = json("success" to true, "drawings" to listOf(meta(7, "Ground floor", "Bob", "h1")))
        replies["check_app_version"] = json("success" to true, "version_name" to "1.0.0", "apk_url" to "")
        replies["get_drawing_annotation"] = json("success" to true, "drawing" to mapOf("id" to 7))
        replies["save_annotation"] = json("success" to true)
        replies["delete_drawing"] = json("success" to true)
        replies["upload_drawing"] = json("success" to true, "id" to 42)
        replies["upload_drawing_photo"] = json("success" to true, "path" to "uploads/p.jpg")
        files["/uploads/7.png"] = byteArrayOf(1, 2, 3, 4)
    }

    @After
    fun stopServer() = web.shutdown()

    fun sent(action: String): List<String> = requests.filter { it.first == action }.map { it.second }

    /** Idles the main looper (where the view model resumes) until [condition] holds. */
    fun waitUntil(condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting")
    }

    /** Waits until the view model's only running coroutine is its live watcher. */
    fun settle(vm: DrawingsViewModel) = waitUntil { vm.viewModelScope.coroutineContext.job.children.count() <= 1 }

    fun newViewModel() = DrawingsViewModel(app).also { settle(it) }

    fun signedInViewModel(): DrawingsViewModel {
        GalraVikApiClient(app).saveCachedUser(User(3, "Ann", "ann@site.uk", "pm", 1))
        return newViewModel()
    }

    /** A drawing kept on the phone, with its file, as the store holds it before the app starts. */
    fun phoneCopy(id: Int, state: StorageSyncState, annotations: String? = null, base: String? = null): DrawingRecord {
        val store = LocalBlueprintStore(app)
        val file = File(store.blueprintsDir, "copy_$id.png").apply { writeBytes(byteArrayOf(9, 9)) }
        val record = DrawingRecord(
            id = id, localId = "copy_$id", projectId = 5, projectName = "Tower", name = "Drawing $id",
            originalPath = "uploads/$id.png", annotationsData = annotations, localFilePath = file.absolutePath,
            syncState = state, baseServerAnnotationsData = base
        )
        store.upsertLocalDrawing(record)
        return record
    }
}
