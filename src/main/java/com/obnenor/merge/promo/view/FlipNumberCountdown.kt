/*
 * Shows the time left until a deadline as four flip-digit sections for days, hours, minutes and
 * seconds, each with a pluralized label. setDeadLine stores the deadline and redraws at once.
 * While the view is attached to a window, a one-second interval redraws it again, and detaching
 * disposes that interval. The view forces itself into a 4:1 width-to-height box.
 */
package com.obnenor.merge.promo.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.obnenor.merge.animation.observeOnMainThread
import com.obnenor.merge.animation.subscribeOnIO
import com.obnenor.merge.game.R
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import android.widget.TextView
import java.util.concurrent.TimeUnit
import kotlin.math.max

class FlipNumberCountdown : FrameLayout {
    /**
     * Defaults to construction time, so before setDeadLine is called every section reads 0.
     */
    private var deadline: Long = System.currentTimeMillis()

    private var disposable: Disposable? = null

    init {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Splits a millisecond span into whole days, hours, minutes and seconds and drops leftover
     * milliseconds; e.g. 90061000 ms is 90061 s, which gives 1 day, 1 hour, 1 minute and 1 second.
     * Days are not capped here.
     */
    private fun Long.millisToComponents(data: (Int, Int, Int, Int) -> Unit) {
        val allSeconds = TimeUnit.MILLISECONDS.toSeconds(this)
        val sec = allSeconds % 60
        var minutes = allSeconds / 60
        val min = minutes % 60
        val hour = (minutes / 60) % 24
        val day = (minutes / 60) / 24
        data(day.toInt(), hour.toInt(), min.toInt(), sec.toInt())
    }

    private val numbersDays get() = findViewById<FlipNumberSectionView>(R.id.numbersDays)
    private val numbersHours get() = findViewById<FlipNumberSectionView>(R.id.numbersHours)
    private val numbersMin get() = findViewById<FlipNumberSectionView>(R.id.numbersMin)
    private val numbersSec get() = findViewById<FlipNumberSectionView>(R.id.numbersSec)

    private fun updateLabels() {
        // Clamped at zero, so a deadline in the past shows 0 in every section instead of negative
        // values.
        val diff = max(0L, deadline - System.currentTimeMillis())
        diff.millisToComponents { dd, hh, mm, ss ->
            numbersDays.setValue(dd)
            numbersHours.setValue(hh)
            numbersMin.setValue(mm)
            numbersSec.setValue(ss)

            // Each count is passed twice: once to pick the plural form and once as the format
            // argument.
            findViewById<TextView>(R.id.tvDay).text = resources.getQuantityString(R.plurals.countdown_day_plural, dd, dd)
            findViewById<TextView>(R.id.tvHour).text = resources.getQuantityString(R.plurals.countdown_hour_plural, hh, hh)
            findViewById<TextView>(R.id.tvMinute).text = resources.getQuantityString(R.plurals.countdown_minute_plural, mm, mm)
            findViewById<TextView>(R.id.tvSecond).text = resources.getQuantityString(R.plurals.countdown_second_plural, ss, ss)
        }
    }

    private fun initViews() {
        // Inflation must happen first, because the section getters look up their children by id on
        // each access.
        inflate(context, R.layout.view_flip_number_countdown, this)
        numbersDays.apply {
            setMode(FlipNumberSectionView.Mode.DAYS)
            setValue(0)
        }
        numbersHours.apply {
            setMode(FlipNumberSectionView.Mode.HOURS)
            setValue(0)
        }
        numbersMin.apply {
            setMode(FlipNumberSectionView.Mode.MIN_SEC)
            setValue(0)
        }
        numbersSec.apply {
            setMode(FlipNumberSectionView.Mode.MIN_SEC)
            setValue(0)
        }
    }

    private fun subscribeTicker() {
        // Disposing first means repeated attaches never leave more than one ticker running.
        unsubscribeTicker()
        // The first tick comes one second after subscribing, and each label update runs on the
        // main thread.
        disposable = Observable.interval(1000, TimeUnit.MILLISECONDS)
                .subscribeOnIO()
                .observeOnMainThread()
                .subscribe { updateLabels() }
    }

    private fun unsubscribeTicker() {
        disposable?.dispose()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        subscribeTicker()
    }

    override fun onDetachedFromWindow() {
        unsubscribeTicker()
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = View.MeasureSpec.getSize(widthMeasureSpec)
        var height = View.MeasureSpec.getSize(heightMeasureSpec)

        // Fits the largest 4:1 box into the given sizes: 800x100 becomes 400x100, and 400x200
        // becomes 400x100.
        if (width * 1 / 4 > height) {
            width = height * 4 / 1
        } else {
            height = width * 1 / 4
        }

        super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    }

    fun setDeadLine(time: Long) {
        // A time already past is raised to now, so the countdown shows zero instead of going
        // negative.
        deadline = max(System.currentTimeMillis(), time)
        updateLabels()
    }
}
