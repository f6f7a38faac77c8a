package app.wrapper.safewave

import android.webkit.CookieManager
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.webview.ChatMessagesLoader
import app.wrapper.safewave.core.Constants
import app.wrapper.safewave.data.local.AppDatabase
import app.wrapper.safewave.data.local.ChatMessage
import app.wrapper.safewave.presentation.webview.MainActivity
import app.wrapper.safewave.presentation.webview.WebAppInterface
import app.wrapper.safewave.workers.SyncWorker
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AppHost
import stubs.BackendStub

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val backend = AppHost.start()
    private lateinit var activity: MainActivity
    private lateinit var bridge: WebAppInterface
    private val scripts get() = scriptsOf(activity.binding.webView)

    @Before
    fun launch() {
        freshDatabase()
        CookieManager.getInstance().setCookie(Constants.API_BASE_URL, "auth_token=" + jwt(System.currentTimeMillis() / 1000 + 600, 7, "Ana"))
        activity = launchMain().get()
        bridge = shadowOf(activity.binding.webView).getJavascriptInterface("SafeWaveNative") as WebAppInterface
    }

    private fun cache(node: Int, text: String) = runBlocking {
        AppDatabase.getInstance(activity).chatDao().insertMessage(ChatMessage(5, node, 3, "Eva", text, "2026-12-01T10:00:00Z"))
    }

    /** The messages a script handed to the page: its quoted JSON string, parsed. */
    private fun messagesIn(script: String) =
        JSONArray(JSONArray("[" + script.substringAfter(", ").substringBeforeLast(");") + "]").getString(0))

    @Test
    fun getChatMessagesSendsTheCacheThenWhatTheServerAdds() {
        cache(71, "en cache")
        backend.chatMessages.add(BackendStub.ChatEntry(900001, 71, 3, "Eva", "nuevo \"hola\"", "2026-12-02T10:00:00Z"))
        bridge.getChatMessages(71)
        waitFor("the updated list") { scripts.any { "onChatMessagesUpdated" in it } }

        val (loaded, updated) = scripts.filter { "onChatMessages" in it }
        assertTrue(loaded.startsWith("if(window.onChatMessagesLoaded) window.onChatMessagesLoaded(71, \""))
        assertEquals(listOf("en cache"), messagesIn(loaded).let { (0 until it.length()).map { i -> it.getJSONObject(i).getString("message") } })
        val after = messagesIn(updated)
        assertEquals(listOf(5L, 900001L), (0 until after.length()).map { after.getJSONObject(it).getLong("id") })
        assertEquals("nuevo \"hola\"", after.getJSONObject(1).getString("message"))
    }

    @Test
    fun nothingNewOnTheServerSendsNoSecondList() {
        cache(72, "solo cache")
        runBlocking { ChatMessagesLoader(bridge, 72)() }
        idleMain()
        assertEquals(1, scripts.count { "onChatMessagesLoaded(72" in it })
        assertFalse(scripts.any { "onChatMessagesUpdated" in it })
    }

    @Test
    fun sendChatMessageStoresItPendingThenTheWorkerSendsIt() {
        bridge.sendChatMessage(73, 7, "Ana", "auxilio")
        waitFor("the local id") { scripts.any { "onChatMessageSaved" in it } }
        val localId = scripts.last { "onChatMessageSaved" in it }.substringAfter("(73, ").substringBefore(")").toLong()
        val dao = AppDatabase.getInstance(activity).chatDao()
        assertEquals(listOf(localId to true), runBlocking { dao.getMessagesForNode(73) }.map { it.id to it.isPendingSync })
        assertTrue(localId < 0)

        val workManager = WorkManager.getInstance(activity)
        val run = workManager.getWorkInfosByTag(SyncWorker::class.java.name).get().single { it.periodicityInfo == null }
        activity.authTokenStorage.saveAuthToken(validJwt())
        WorkManagerTestInitHelper.getTestDriver(activity)!!.setAllConstraintsMet(run.id)
        waitFor("the sync run") { workManager.getWorkInfoById(run.id).get()!!.state.isFinished }

        val sent = backend.chatMessages.last()
        assertEquals(73 to "auxilio", sent.nodeId to sent.message)
        assertEquals(listOf(sent.id to false), runBlocking { dao.getMessagesForNode(73) }.map { it.id to it.isPendingSync })
    }
}
