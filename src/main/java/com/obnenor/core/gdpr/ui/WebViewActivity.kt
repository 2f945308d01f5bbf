/*
 * Shows the page whose address arrives in the intent extra inside a WebView, and closes at once if
 * the extra is missing. LoadStateClient pushes load start and finish events through a subject. The
 * activity watches that subject on the main thread to show or hide the spinner, and drops the
 * subscription in onDestroy.
 */
package com.obnenor.core.gdpr.ui

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.obnenor.core.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

class WebViewActivity : AppCompatActivity() {
    companion object {
        const val URL = "url"
    }

    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_web_view)

        val pageUrl = intent.getStringExtra(URL)

        if (pageUrl != null) {
            val client = LoadStateClient()

            // The subscription is made before loadUrl, because the subject does not replay and an
            // earlier start event would be missed.
            disposables.add(client.loadStateSubject.observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Example: a start event (false) shows the bar, and a finish event (true)
                    // hides it.
                    findViewById<ProgressBar>(R.id.pbLoading).visibility =
                        if (it) View.GONE else View.VISIBLE
                })

            findViewById<WebView>(R.id.webView).apply {
                webViewClient = client

                with(settings) {
                    javaScriptEnabled = true
                }

                loadUrl(pageUrl)
            }

        } else {
            finish()
        }

        findViewById<ImageButton>(R.id.btnClose).setOnClickListener {
            finish()
        }

    }

    override fun onDestroy() {
        // Ending the subscription here stops later page events from reaching this destroyed
        // activity's views.
        disposables.dispose()
        super.onDestroy()
    }

    inner class LoadStateClient : WebViewClient() {
        /**
         * onPageStarted sends false and onPageFinished sends true.
         */
        val loadStateSubject: PublishSubject<Boolean> = PublishSubject.create<Boolean>()

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            loadStateSubject.onNext(false)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            loadStateSubject.onNext(true)
        }
    }
}
