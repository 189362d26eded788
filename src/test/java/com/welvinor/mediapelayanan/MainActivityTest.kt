/*
 * Drives MainActivity under Robolectric and checks the results through shadows rather than on
 * screen. start builds the activity, then takes its WebView and the JavaScript object registered
 * as "Android", and each test calls these directly. The shadows record loaded URLs, started
 * intents, toasts, evaluated JavaScript and dialogs, and the assertions read them back. The tests
 * cover window and WebView setup, link routing, download blocking, the bridge's file store, the
 * clear and offline buttons, and back navigation.
 */
package com.welvinor.mediapelayanan

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    /**
     * Every test fails in start unless MainActivity adds a JSBridge instance under the name
     * "Android".
     */
    private lateinit var bridge: MainActivity.JSBridge

    @Before
    fun start() {
        // setupActivity runs create, start and resume, so the first page load has already been
        // recorded when a test begins.
        activity = Robolectric.setupActivity(MainActivity::class.java)
        webView = activity.findViewById(R.id.webview)
        bridge = shadowOf(webView).getJavascriptInterface("Android") as MainActivity.JSBridge
    }

    /**
     * Builds a minimal main-frame GET request, so shouldOverrideUrlLoading can be called without a
     * real navigation.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun startLoadsPortal() {
        // The FLAG_SECURE bit must be set in the window flags.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertEquals("https://portal.example/cp/", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun waLinkAndOtherSitesOpenOutsidePortalLinksStay() {
        val client = shadowOf(webView).webViewClient
        // A true return means the client took the URL away from the WebView. Each such case must
        // also queue one ACTION_VIEW intent, which nextStartedActivity pops.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://wa.me/6281234")))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://wa.me/6281234", intent.dataString)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://lain.example/cp/")))
        assertEquals("https://lain.example/cp/", shadowOf(activity).nextStartedActivity.dataString)
        // A link on the portal host stays in the WebView. The empty intent queue shows that
        // nothing was launched.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://portal.example/cp/x")))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun downloadIsBlocked() {
        // The arguments are url, user agent, content disposition, MIME type and length. Only the
        // toast text is checked.
        shadowOf(webView).downloadListener.onDownloadStart("https://portal.example/a.pdf", "", "", "application/pdf", 1)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Download diblokir"))
    }

    @Test
    fun bridgeSavesListsLoadsAndDeletes() {
        // saveFile takes the raw name. load and delete take the URL-encoded name, with %20 for the
        // space. "AQID" is the Base64 form of bytes 1, 2, 3.
        bridge.saveFile("lagu satu.mp3", Base64.getEncoder().encodeToString(byteArrayOf(1, 2, 3)))
        assertTrue(ShadowToast.getTextOfLatestToast().contains("berhasil disimpan"))
        assertEquals("lagu satu.mp3", bridge.getSavedFiles())
        assertEquals("AQID", bridge.loadFileAsBase64("lagu%20satu.mp3"))
        assertTrue(bridge.deleteFile("lagu%20satu.mp3").contains("berhasil dihapus"))
        // After deletion the list is an empty string, and loading a missing name also gives an
        // empty string. A second delete reports failure.
        assertEquals("", bridge.getSavedFiles())
        assertEquals("", bridge.loadFileAsBase64("lagu%20satu.mp3"))
        assertTrue(bridge.deleteFile("lagu%20satu.mp3").contains("Gagal menghapus"))
    }

    @Test
    fun bridgeRefusesNamesOutsideFilesDir() {
        // A sentinel file sits one directory above filesDir. The raw "../x" and the encoded
        // "..%2Fx" must be refused by save, load and delete, and the sentinel's text must stay
        // unchanged.
        val outside = File(activity.filesDir.parentFile, "x")
        outside.writeText("tetap")
        bridge.saveFile("../x", "AQID")
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Gagal menyimpan"))
        assertEquals("", bridge.loadFileAsBase64("..%2Fx"))
        assertTrue(bridge.deleteFile("..%2Fx").contains("Error"))
        assertEquals("tetap", outside.readText())
    }

    @Test
    fun bridgeClearAllFilesEmptiesAndReloadsList() {
        File(activity.filesDir, "a.mp4").writeText("a")
        assertTrue(bridge.clearAllFiles())
        assertEquals("", bridge.getSavedFiles())
        // Clearing must also make the page refresh its list by evaluating JavaScript that calls
        // loadFiles().
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("loadFiles()"))
    }

    @Test
    fun btnClearAllClearsStorage() {
        // Seeds every store the button must wipe: files, cache, shared preferences, and a database
        // written through DatabaseHelper.
        File(activity.filesDir, "a.mp3").writeText("a")
        File(activity.cacheDir, "c").writeText("c")
        activity.getSharedPreferences("p", 0).edit().putString("k", "v").commit()
        DatabaseHelper(activity).apply { saveFile("b.mp3", byteArrayOf(1)) }.close()
        activity.findViewById<Button>(R.id.btnClearAll).performClick()
        assertEquals(0, activity.filesDir.list()!!.size)
        assertEquals(0, activity.cacheDir.list()!!.size)
        assertEquals(0, File(activity.filesDir.parent, "shared_prefs").list()!!.size)
        assertEquals(0, activity.databaseList().size)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Semua penyimpanan dibersihkan"))
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("loadFiles()"))
    }

    @Test
    fun btnOfflineLoadsPlayerPage() {
        activity.findViewById<Button>(R.id.btnOffline).performClick()
        // The bundled player page must define loadFiles(), the function that both clear paths
        // call.
        assertEquals("file:///android_asset/putar.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(activity.assets.open("putar.html").reader().readText().contains("function loadFiles()"))
    }

    @Test
    fun backGoesBackThenAsksBeforeLeaving() {
        // With history available, back calls goBack once and shows no dialog. Without history, it
        // opens the "Keluar Aplikasi" dialog.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Keluar Aplikasi", shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Idling the main looper runs the posted click handling before isFinishing is read. The
        // negative button keeps the activity open, and the positive button finishes it.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
