/*
 * Robolectric tests that drive MainActivity through its WebView client, JavaScript interface and
 * activity results, and check the outcome through shadows. JUnit builds a new test-class instance
 * per test, so every test starts with a freshly set-up activity and an empty shadow history. The
 * helpers call the client's callbacks directly instead of loading real pages. answerUpi chains the
 * steps a payment needs: open a upi link, take the started request, feed back a result, run the
 * main looper, then read what JavaScript the activity evaluated.
 */
package com.valrerix.appnew

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup() moves the activity through create, start and resume, so its WebView is configured
     * before any field below reads it.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<WebView>(R.id.webview)!!
    private val shadowWebView = shadowOf(webView)

    /**
     * mainFrame false models a subresource such as a script or image, which the error tests use to
     * show that such failures are ignored.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * True means the activity took the URL itself; false means the WebView keeps loading it.
     */
    private fun open(url: String) = shadowWebView.webViewClient.shouldOverrideUrlLoading(webView, request(url))

    /**
     * With this on, Robolectric throws ActivityNotFoundException for intents that no registered
     * activity matches, as on a device with no suitable app.
     */
    private fun noAppsInstalled() = shadowOf(activity.application).checkActivities(true)

    /** Delivers the payment app's answer to the request that the upi:// link started. */
    private fun answerUpi(resultCode: Int, response: String): String? {
        open("upi://pay?pa=shop@bank&am=10")
        // The request intent must be the one that was started, so that receiveResult routes the
        // result back to the activity.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val data = Intent().putExtra("response", response)
        shadowOf(activity).receiveResult(request, resultCode, data)
        // Running the looper lets posted work, such as the JavaScript call, happen before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        // Null when nothing was evaluated; the value persists across calls within one test.
        return shadowWebView.lastEvaluatedJavascript
    }

    @Test
    fun launchLoadsThePortalWithScriptsAndShare() {
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue(shadowWebView.getJavascriptInterface("AndroidShare") is MainActivity.WebAppInterface)
        assertEquals("https://portal.example/", shadowWebView.lastLoadedUrl)
    }

    @Test
    fun portalLinksStayAndOthersOpenOutside() {
        // The mixed-case host still stays inside, so the host match ignores case.
        assertFalse(open("https://Shop.PORTAL.example/cart"))
        // A host that only ends in the portal name without a dot boundary is sent outside.
        assertTrue(open("https://xportal.example/"))
        val outside = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("https://xportal.example/", outside.dataString)

        noAppsInstalled()
        assertTrue(open("https://other.example/"))
        assertEquals("No app found to open link", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun upiLinkStartsThePaymentAppForResult() {
        // The upi scheme is started for a result rather than with plain startActivity.
        assertTrue(open("upi://pay?pa=shop@bank"))
        val pay = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_VIEW, pay.action)
        assertEquals("upi://pay?pa=shop@bank", pay.dataString)

        noAppsInstalled()
        assertTrue(open("upi://pay?pa=shop@bank"))
        assertEquals("No UPI app found", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun successfulPaymentFillsTheFormWithItsReference() {
        // The quote and backslash characters are removed from the reference (ab'1"2\3 becomes
        // ab123) before it goes into the single-quoted JavaScript literal.
        val js = answerUpi(Activity.RESULT_OK, "Status=SUCCESS&txnRef=ab'1\"2\\3")!!
        assertTrue(js.contains("setNativeValueByName('tId', 'ab123')"))
        // Lowercase status=success is accepted, and ApprovalRefNo serves as the reference when
        // txnRef is absent.
        assertTrue(answerUpi(Activity.RESULT_OK, "ApprovalRefNo=R9&status=success")!!.contains("'R9'"))
    }

    @Test
    fun failedOrUnreferencedPaymentShowsTheFailureAlert() {
        assertTrue(answerUpi(Activity.RESULT_OK, "Status=FAILURE&txnRef=ab12")!!.contains("Failed!"))
        // Overwrites the previous script so that the next check cannot pass on the earlier
        // "Failed!".
        webView.evaluateJavascript("", null)
        assertTrue(answerUpi(Activity.RESULT_OK, "Status=SUCCESS")!!.contains("Failed!"))
    }

    @Test
    fun cancelledOrEmptyAnswerDoesNothing() {
        // A cancelled result evaluates nothing even with a success text, and so does an empty
        // response.
        assertNull(answerUpi(Activity.RESULT_CANCELED, "Status=SUCCESS&txnRef=ab12"))
        assertNull(answerUpi(Activity.RESULT_OK, ""))
    }

    @Test
    fun loadErrorShowsNoInternetAndTryAgainRestarts() {
        // A failed subresource shows no dialog; only a main-frame failure does.
        shadowWebView.webViewClient.onReceivedError(webView, request("https://portal.example/app.js", false), null)
        assertNull(ShadowDialog.getLatestDialog())
        shadowWebView.webViewClient.onReceivedError(webView, request("https://portal.example/"), null)
        // The failed page is replaced by empty HTML.
        assertEquals("<html><body></body></html>", shadowWebView.lastLoadDataWithBaseURL.data)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("No Internet", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        // Not cancelable, so the dialog can only be left through its button.
        assertFalse(shadowOf(dialog).isCancelable)

        // The Try again button finishes the activity and starts it again with the same intent.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertEquals(activity.intent, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun httpErrorShowsNoInternet() {
        shadowWebView.webViewClient.onReceivedHttpError(webView, request("https://portal.example/icon.png", false), null)
        assertNull(ShadowDialog.getLatestDialog())
        shadowWebView.webViewClient.onReceivedHttpError(webView, request("https://portal.example/"), null)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun backGoesBackInHistoryThenCloses() {
        // Two entries make back navigation possible, so the first back press calls goBack; the
        // second one finishes.
        shadowWebView.pushEntryToHistory("https://portal.example/")
        shadowWebView.pushEntryToHistory("https://portal.example/home")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowWebView.goBackInvocations)
        assertFalse(activity.isFinishing)

        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pageSharesThroughAChooser() {
        val share = shadowWebView.getJavascriptInterface("AndroidShare") as MainActivity.WebAppInterface
        // sharePage wraps an ACTION_SEND text intent in a chooser.
        share.sharePage("Order 7", "https://portal.example/o/7")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share via", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("Order 7", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("https://portal.example/o/7", send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
