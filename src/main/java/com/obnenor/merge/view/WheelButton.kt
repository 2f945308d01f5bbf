/*
 * Shows one of four faces chosen by mode, with counter supplying the number. Setting either
 * property calls updateView, which first resets the layouts (ad and counter hidden, face shown)
 * and then reveals the parts for the current mode. The initial values are assigned without running
 * the setters, so the inflated layout stays as it is until the first assignment. text is separate
 * and writes straight to its own TextView.
 */
package com.obnenor.merge.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.obnenor.merge.game.R
import timber.log.Timber

internal class WheelButton(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    enum class Mode(code: Int) {
        AD(0), AD_RETRY(1), COUNTER(2), WAITING(3)
    }

    init {
        inflateLayout()
    }

    /**
     * Inflate Layout
     */
    private fun inflateLayout() {
        View.inflate(context, R.layout._merge_wheel_button, this)
    }

    /**
     * Updates the view to match the current mode
     */
    private fun updateView() {
        Timber.d("updateView MODE: " + mode.name)

        val layoutAd = findViewById<RelativeLayout>(R.id.h1)
        val layoutCounter = findViewById<LinearLayout>(R.id.i1)
        val layoutFace = findViewById<RelativeLayout>(R.id.a)

        // Reset on every call so no layout from the previous mode stays visible; for example,
        // going from AD to COUNTER hides layoutAd.
        layoutAd?.visibility = View.GONE
        layoutCounter?.visibility = View.GONE
        layoutFace?.visibility = View.VISIBLE

        when (mode) {
            Mode.AD -> {
                // AD and AD_RETRY both show layoutAd and differ only in the image set on s0.
                findViewById<ImageView>(R.id.s0).setImageResource(R.drawable.ad_video)
                layoutAd?.visibility = View.VISIBLE
            }
            Mode.AD_RETRY -> {
                findViewById<ImageView?>(R.id.s0)?.setImageResource(R.drawable.ad_no)
                layoutAd?.visibility = View.VISIBLE
            }
            Mode.COUNTER -> {
                layoutCounter?.visibility = View.VISIBLE
                // The number is shown only in COUNTER; a counter change in another mode still
                // triggers a redraw but does not display it.
                findViewById<TextView?>(R.id.A1)?.text = counter.toString()
            }
            Mode.WAITING -> {
                layoutCounter?.visibility = View.VISIBLE
                // WAITING keeps the counter layout but blanks its text and hides layoutFace.
                findViewById<TextView?>(R.id.A1)?.text = ""
                layoutFace?.visibility = View.GONE
            }

        }
    }

    /**
     * Counter
     */
    var counter: Int = 0
        set(value) {
            // The field is assigned before updateView because updateView reads counter.
            field = value

            updateView()
        }

    /**
     * Mode
     */
    var mode: Mode = Mode.AD
        set(value) {
            // Assigned first because updateView branches on mode.
            field = value

            updateView()
        }

    var text: String = ""
        set(value) {
            field = value

            // Sets only K's text, in every mode, and does not trigger updateView.
            findViewById<TextView>(R.id.K)?.text = field
        }
}
