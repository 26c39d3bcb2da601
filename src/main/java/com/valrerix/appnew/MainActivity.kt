package com.valrerix.appnew

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.valrerix.appnew.databinding.ActivityMainBinding
import java.net.URL

class MainActivity : AppCompatActivity() {

    private var MY_URL: String? = null
    /**
     * Host of MY_URL, used to decide which links stay in the WebView. It is null if the URL cannot
     * be parsed; then no host matches and every non-UPI link opens externally.
     */
    private var domain: String? = null
    private lateinit var binding: ActivityMainBinding
    private lateinit var upiLauncher: ActivityResultLauncher<Intent>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val s =  binding.webview.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.databaseEnabled = true
        s.cacheMode = WebSettings.LOAD_DEFAULT
        s.setSupportZoom(false)
        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        cm.setAcceptThirdPartyCookies(binding.webview, true)
        binding.webview.webChromeClient = WebChromeClient()
        // Registered inside onCreate because registerForActivityResult must be called before the
        // activity reaches STARTED. Only an OK result with a non-empty response extra reaches
        // handleUpiResponse, so a cancelled or empty reply shows no alert at all.
        upiLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                val response = result.data?.getStringExtra("response")
                if (!response.isNullOrEmpty()) {
                    handleUpiResponse(response)
                }
            }
        }
        binding.webview.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading( view: WebView?,
                request: WebResourceRequest?
            ): Boolean {

                val url = request?.url.toString()
                if (url.startsWith("upi://")) {
                    try {
                        val paymentIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        // Launching through upiLauncher rather than startActivity is what routes
                        // the payment app's reply back to handleUpiResponse. If no app handles the
                        // intent, the launch throws and a toast is shown instead.
                        upiLauncher.launch(paymentIntent)
                    } catch (e: Exception) {
                        Toast.makeText(this@MainActivity, "No UPI app found", Toast.LENGTH_SHORT).show()
                    }
                    return true
                }

                val host = request?.url?.host
                // Matches the exact host or any subdomain, ignoring case. With domain a.com, both
                // a.com and pay.a.com stay in the WebView, but xa.com does not, because the suffix
                // check requires a leading dot.
                if (domain != null && host != null &&
                    (host.equals(domain!!, true) || host.endsWith(".$domain", true))
                ) {
                    return false
                }

                // Every other link goes to whichever app can open it. True is returned on both
                // paths, so the WebView never loads these links itself.
                return try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    true
                } catch (e: Exception) {
                    Toast.makeText(this@MainActivity, "No app found to open link", Toast.LENGTH_SHORT).show()
                    true
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Only a failed page load replaces the page with the blank view and dialog; a
                // failed sub-resource leaves the loaded page as it is.
                if (request?.isForMainFrame == true) showCustomErrorPage()
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                // HTTP status errors are filtered the same way, so a 404 on an image does not
                // blank the page.
                if (request?.isForMainFrame == true) showCustomErrorPage()
            }
        }
        MY_URL = "https://portal.example/"
        // A URL that cannot be parsed leaves domain null rather than stopping startup.
        domain = try {
            URL(MY_URL).host
        } catch (e: Exception) { null }

        if (MY_URL != null) {
            // Registered before loadUrl so the first page can already call AndroidShare.sharePage.
            binding.webview.addJavascriptInterface(WebAppInterface(this), "AndroidShare")
            binding.webview.loadUrl(MY_URL!!)
        } else {
            showCustomErrorPage()
        }

        // Back walks the WebView history first and closes the activity only once no history is
        // left.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (binding.webview.canGoBack()) {
                    binding.webview.goBack()
                } else {
                    finish()
                }
            }
        })
    }
    private fun handleUpiResponse(response: String) {

        var status = ""
        var utr = ""

        // Reads the reply as key=value pairs joined by &, matching keys without regard to case.
        // ApprovalRefNo and txnRef fill the same variable, so the later one wins. For example,
        // Status=SUCCESS&txnRef=T1&ApprovalRefNo=123 gives status SUCCESS and utr 123. Pairs
        // without = are skipped, and a value containing = is cut at that =, since only parts[1] is
        // read.
        response.split("&").forEach { param ->
            val parts = param.split("=")
            if (parts.size >= 2) {
                if (parts[0].equals("Status", true)) status = parts[1]
                if (parts[0].equals("ApprovalRefNo", true) || parts[0].equals("txnRef", true)) {
                    utr = parts[1]
                }
            }
        }
        Log.d("response",response)

        // Success needs both the status and a reference. A SUCCESS reply with no reference falls
        // into the failure branch.
        if (status.equals("SUCCESS", true) && utr.isNotEmpty()) {

            // The reference is placed inside a quoted JS string literal
            utr = utr.replace("\\", "").replace("'", "").replace("\"", "")
            injectAllJs(utr)

        } else {

            // Loads an alert library into the current page, shows an error dialog once the library
            // has loaded, then sends the page to /home.
            val failJs = """
        javascript:(function () {

            var s = document.createElement('script');
        s.src = "https://cdn.jsdelivr.net/npm/sweetalert2@11";
        document.head.appendChild(s);

        s.onload = function () {
            Swal.fire({
                title: "Failed!",
                text: "We are sorry your request could not process!",
                icon: "error"
            }).then(function () {
                window.location.href = "/home";
            });
        };

        })();
    """.trimIndent()

            // Posting defers the script until the current callback has returned; it still runs on
            // the WebView's UI thread.
            binding.webview.post {
                binding.webview.evaluateJavascript(failJs, null)
            }
        }
    }

    private fun injectAllJs(utr: String) {

        // Runs three timed steps, counted from injection. At 500 ms it clicks nextBtn. At 1200 ms
        // it hides the tId and formName fields and sets them to the reference and Customer,
        // writing through the prototype's value setter and firing an input event so the page's
        // script sees the change. At 2200 ms it clicks each button labelled NEXT under
        // .buttonSection. A missing element makes its step do nothing, so the timings assume the
        // page has rendered it by then.
        val js = """
            javascript:(function () {

                function setNativeValueByName(name, value) {
                    var el = document.getElementsByName(name);
                    if (!el || el.length === 0) return;
                    el = el[0];

                    const setter = Object.getOwnPropertyDescriptor(
                        el.__proto__,
                        'value'
                    ).set;

                    setter.call(el, value);

                    el.dispatchEvent(
                        new InputEvent('input', {
                            bubbles: true,
                            inputType: 'insertText',
                            data: value
                        })
                    );
                }

                // Step 1: go to form
                setTimeout(function () {
                    var btn = document.getElementById("nextBtn");
                    if (btn) btn.click();
                }, 500);

                // Step 2: fill fields (REACT SAFE)
                setTimeout(function () {
                
                var tIdEls = document.getElementsByName('tId');
                if (tIdEls && tIdEls.length > 0) {
                    tIdEls[0].style.display = 'none';
                }

                var formNameEls = document.getElementsByName('formName');
                if (formNameEls && formNameEls.length > 0) {
                    formNameEls[0].style.display = 'none';
                }
                
                    setNativeValueByName('tId', '$utr');
                    setNativeValueByName('formName', 'Customer');
                }, 1200);

                // Step 3: optional auto NEXT
                setTimeout(function () {
                    var btns = document.querySelectorAll('.buttonSection button');
                    btns.forEach(function (btn) {
                        if (btn.innerText && btn.innerText.trim().toUpperCase() === 'NEXT') {
                            btn.click();
                        }
                    });
                }, 2200);

            })();
        """.trimIndent()

        binding.webview.post {
            binding.webview.evaluateJavascript(js, null)
        }
    }


    /**
     * Loads an empty document so the failed page is not visible behind the dialog. The dialog
     * cannot be dismissed; Try Again finishes this activity and restarts it with the same intent,
     * which loads the start URL again from scratch.
     */
    private fun showCustomErrorPage() {
        val html = "<html><body></body></html>"
        binding.webview.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        AlertDialog.Builder(this)
            .setCancelable(false)
            .setTitle("No Internet")
            .setMessage("Please try again")
            .setPositiveButton("Try Again") { _, _ -> finish(); startActivity(intent) }
            .show()
    }

    /**
     * Exposed to page scripts as AndroidShare. Only the annotated sharePage is callable from
     * JavaScript; it opens the system share chooser with the title as subject and the url as text.
     */
    class WebAppInterface(private val context: Context) {
        @JavascriptInterface
        fun sharePage(title: String, url: String) {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, title)
                putExtra(Intent.EXTRA_TEXT, url)
            }
            // MainActivity passes itself as the context, so the chooser starts from an activity
            // and needs no new-task flag.
            context.startActivity(Intent.createChooser(intent, "Share via"))
        }
    }
}
