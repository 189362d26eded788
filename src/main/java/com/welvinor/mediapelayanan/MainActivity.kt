/*
 * Hosts one WebView that shows the remote portal or a bundled offline page, and lets page scripts
 * list, read, write and delete files in the app's private files directory through JSBridge,
 * exposed as Android. Outside links go to other apps, downloads are refused and FLAG_SECURE keeps
 * the window out of screenshots. Two buttons switch to the offline page or wipe app storage. Every
 * bridge method that takes a name resolves it through resolveInFilesDir first.
 */
package com.welvinor.mediapelayanan

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.io.File
import java.io.IOException
import java.net.URLDecoder

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private var backPressedOnce = false

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.webview)
        val btnOffline = findViewById<Button>(R.id.btnOffline)
        val btnClearAll = findViewById<Button>(R.id.btnClearAll)

        val settings: WebSettings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.clearCache(true)
        // Page scripts reach the bridge as window.Android, including on the offline asset page.
        webView.addJavascriptInterface(JSBridge(), "Android")

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // Only the portal loads here, with the bridge; wa.me and other sites open outside.
                return if (url.startsWith("https://wa.me/") || !url.startsWith("https://portal.example/")) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                    true
                } else {
                    false
                }
            }
        }

        // Every download request is swallowed, and the listener only shows a toast.
        webView.setDownloadListener { _, _, _, _, _ ->
            Toast.makeText(this, "\uD83D\uDEAB Download diblokir. Gunakan sistem aplikasi.", Toast.LENGTH_SHORT).show()
        }

        webView.loadUrl("https://portal.example/cp/")

        btnOffline.setOnClickListener {
            // Calling loadUrl directly does not pass through shouldOverrideUrlLoading, which only
            // sees navigations started by the page.
            webView.loadUrl("file:///android_asset/putar.html")
        }

        btnClearAll.setOnClickListener {
            val success = clearAllAppData()
            if (success) {
                Toast.makeText(this, "\uD83E\uDDF9 Semua penyimpanan dibersihkan.", Toast.LENGTH_SHORT).show()
                // The typeof guard makes the call do nothing on pages that define no loadFiles.
                webView.evaluateJavascript("if (typeof loadFiles === 'function') loadFiles();", null)
            } else {
                Toast.makeText(this, "\u274C Gagal membersihkan penyimpanan.", Toast.LENGTH_LONG).show()
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back walks the WebView history first, and the exit dialog appears only when that history
        // is empty.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            AlertDialog.Builder(this)
                .setTitle("Keluar Aplikasi")
                .setMessage("Apakah saudara ingin keluar dari aplikasi?")
                .setPositiveButton("Ya") { _, _ -> finish() }
                .setNegativeButton("Tidak", null)
                .show()
        }
    }

    /**
     * Keeps deleting after a failure: deleteRecursively runs before the && so an earlier false
     * cannot short-circuit it. Database deletions do not affect the result, and any exception
     * yields false.
     */
    private fun clearAllAppData(): Boolean {
        return try {
            var ok = true
            filesDir.listFiles()?.forEach { ok = it.deleteRecursively() && ok }
            cacheDir.listFiles()?.forEach { ok = it.deleteRecursively() && ok }
            // shared_prefs sits beside filesDir in the app's data directory, so it is reached
            // through filesDir.parent.
            val prefsDir = File(filesDir.parent, "shared_prefs")
            prefsDir.listFiles()?.forEach { ok = it.deleteRecursively() && ok }
            databaseList()?.forEach { deleteDatabase(it) }
            ok
        } catch (e: Exception) {
            Log.e("CLEAR_ALL", "Gagal membersihkan data: ${e.message}")
            false
        }
    }

    // JavaScript Interface
    inner class JSBridge {

        /**
         * Canonicalising resolves .. segments and symlinks, and the prefix check with a trailing
         * separator rejects filesDir itself and anything outside it. For example, ../x becomes a
         * sibling of filesDir and throws, while sub/a.mp4 passes.
         */
        private fun resolveInFilesDir(name: String): File {
            val base = filesDir.canonicalFile
            val file = File(base, name).canonicalFile
            if (!file.path.startsWith(base.path + File.separator)) {
                throw IllegalArgumentException("Nama file tidak valid")
            }
            return file
        }

        @JavascriptInterface
        fun getSavedFiles(): String {
            // Only top-level entry names are listed, directories included, and an unreadable or
            // empty directory gives an empty string.
            val files = filesDir.listFiles()?.map { it.name } ?: emptyList()
            return files.joinToString(",")
        }

        @JavascriptInterface
        fun loadFileAsBase64(fileName: String): String {
            return try {
                // URLDecoder turns a%20b.mp4 or a+b.mp4 into a b.mp4 before resolution.
                val decodedName = URLDecoder.decode(fileName, "UTF-8")
                val file = resolveInFilesDir(decodedName)
                // A missing file, a rejected name and a read error all return an empty string,
                // which is also what an empty file encodes to.
                if (!file.exists()) return ""
                val bytes = file.readBytes()
                Base64.encodeToString(bytes, Base64.NO_WRAP)
            } catch (e: Exception) {
                ""
            }
        }

        @JavascriptInterface
        fun saveFile(fileName: String, base64Data: String) {
            try {
                // Here fileName is used as given, without URL-decoding.
                val data = Base64.decode(base64Data, Base64.DEFAULT)
                val file = resolveInFilesDir(fileName)
                file.writeBytes(data)
                // Bridge methods run off the main thread, so toasts are posted through
                // runOnUiThread.
                runOnUiThread {
                    Toast.makeText(this@MainActivity, "\u2705 File '$fileName' berhasil disimpan.", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(this@MainActivity, "\u274C Gagal menyimpan file: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }

        @JavascriptInterface
        fun clearAllFiles(): Boolean {
            return try {
                val files = filesDir.listFiles()
                var ok = true
                files?.forEach { ok = it.deleteRecursively() && ok }
                // One failed entry sends control to the failure branch and returns false, even
                // though other entries may already be deleted.
                if (!ok) throw IOException("sebagian file tidak terhapus")
                runOnUiThread {
                    Toast.makeText(this@MainActivity, "\uD83E\uDDF9 Semua file offline dihapus.", Toast.LENGTH_SHORT).show()
                    webView.evaluateJavascript("if (typeof loadFiles === 'function') loadFiles();", null)
                }
                true
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(this@MainActivity, "\u274C Gagal hapus file: ${e.message}", Toast.LENGTH_LONG).show()
                }
                false
            }
        }

        @JavascriptInterface
        fun deleteFile(encodedName: String): String {
            return try {
                val decodedName = URLDecoder.decode(encodedName, "UTF-8")
                val file = resolveInFilesDir(decodedName)
                System.gc()
                Thread.sleep(100)
                // A name that does not exist also reports failure, and delete removes only files
                // or empty directories.
                if (file.exists() && file.delete()) {
                    "\u2705 File '$decodedName' berhasil dihapus."
                } else {
                    "\u274C Gagal menghapus file '$decodedName'."
                }
            } catch (e: Exception) {
                "\u274C Error saat menghapus file: ${e.message}"
            }
        }
    }
}
