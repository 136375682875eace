package com.genexus.android.miniapps.web

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity
import com.genexus.android.core.base.services.Services
import com.genexus.android.miniapps.web.javascript.MiniAppNativeInterface
import com.genexus.android.miniapps.web.javascript.SuperAppNativeInterface
import de.andycandy.android.bridge.Bridge

/**
 * Shows a web mini app's entry point, with the super app's and the mini app's interfaces for its JavaScript.
 */
class WebMiniAppBrowserActivity : ComponentActivity() {
    private lateinit var superAppInterface: SuperAppNativeInterface

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val miniApp = checkNotNull(Services.Application.miniApp) { "There is no Mini App loaded" }
        val settings = WebMiniAppSettings(this, miniApp)
        val webView = WebView(this)
        setContentView(webView)

        superAppInterface = SuperAppNativeInterface(this, settings.superAppObjectName)
        Bridge(this, webView).apply {
            addJSInterface(superAppInterface)
            addJSInterface(MiniAppNativeInterface(this@WebMiniAppBrowserActivity, settings.miniAppObjectName))
        }
        webView.loadUrl(settings.entryPointUrl.orEmpty())
    }

    // Results of the Super App API's activities continue the calls that wait for them.
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        superAppInterface.afterActivityResult(this, requestCode, resultCode, data)
    }
}
