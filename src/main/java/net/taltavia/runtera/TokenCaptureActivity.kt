package net.taltavia.runtera

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity

/**
 * Shows the server's token page. The page ends on runtera://token?token=..., whose token is returned as
 * "extra_token"; back returns RESULT_CANCELED.
 */
class TokenCaptureActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.webViewClient = object : WebViewClient() {
            @Deprecated("Also called by the newer overload")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                if (uri.scheme != "runtera") return false
                setResult(RESULT_OK, Intent().putExtra("extra_token", uri.getQueryParameter("token")))
                finish()
                return true
            }
        }
        setContentView(webView)
        webView.loadUrl(serverUrl("/token"))
    }
}
