/*
 * Settings screen that wires each switch and row to a presenter call and lets the presenter drive
 * what the switches show through the update methods. A user toggle goes to a presenter setter,
 * which writes the preference. The preference stream then calls back into the matching update
 * method, which sets isChecked and the on/off label. The premium switch is the exception: clicking
 * it only asks for a campaign, and its checked state changes only when the presenter pushes
 * premium state.
 */
package com.obnenor.merge.settings

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.obnenor.merge.animation.getMarginTopToHandleCutout
import com.obnenor.merge.common.mvp.MvpFragment
import com.obnenor.merge.di.activityScope
import com.obnenor.merge.game.R

class SettingsFragment : MvpFragment<SettingsView, SettingsPresenter>(), SettingsView {

    companion object {
        /**
         * The presenter's back handler sends fromPause back through the router under this key.
         */
        const val EXTRA_RESULT_KEY = "extra_result_key"
        private const val ARG_FROM_PAUSE = "arg_from_pause"

        /**
         * Stores fromPause in the fragment arguments, where the fromPause getter reads it back.
         */
        fun newInstance(fromPause: Boolean) = SettingsFragment().apply {
            this.arguments = Bundle().apply {
                putBoolean(ARG_FROM_PAUSE, fromPause)
            }
        }
    }

    private val scope = activityScope()
    /**
     * Resolved from the activity scope on first access, not when the fragment is constructed.
     */
    override val presenter by lazy {
        scope.get<SettingsPresenter>()
    }

    /**
     * Reads false when there are no arguments, as with a fragment built without newInstance.
     */
    override val fromPause: Boolean
        get() = arguments?.getBoolean(ARG_FROM_PAUSE) ?: false

    override fun getLayoutId(): Int = R.layout.fragment_settings

    /**
     * Every switch shows the same on/off text, picked by its checked state.
     */
    private fun getSwitchStateTitle(isEnabled: Boolean) : String {
        return if (isEnabled) getString(R.string.settings_screen_catris_on) else getString(R.string.settings_screen_catris_off)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageView>(R.id.r).setOnClickListener {
            presenter.onBackClicked()
        }
        // These listeners also fire when an update method changes isChecked. The presenter setters
        // ignore a value equal to the stored preference, so a pushed value is not written back or
        // logged twice.
        view.findViewById<SwitchCompat>(R.id.q1).setOnCheckedChangeListener { _, isChecked -> presenter.setSoundEnabled(isChecked) }
        view.findViewById<SwitchCompat>(R.id.o1).setOnCheckedChangeListener { _, isChecked -> presenter.setMusicEnabled(isChecked) }
        view.findViewById<SwitchCompat>(R.id.r1).setOnCheckedChangeListener { _, isChecked -> presenter.setVibroEnabled(isChecked) }
        // This is a click listener, not a checked-change one, so premium updates never start a
        // campaign. The click has already toggled the switch; it is toggled back, so the switch
        // keeps showing the premium state until a premium update changes it.
        view.findViewById<SwitchCompat>(R.id.p1).setOnClickListener {
            updateRemoveAdsPrefView(!view.findViewById<SwitchCompat>(R.id.p1).isChecked)
            presenter.onSubscribeClicked()
        }
        view.findViewById<LinearLayout>(R.id.W).setOnClickListener { presenter.onRulesClicked() }

        view.findViewById<TextView>(R.id.e2).text = getString(R.string.settings)
        setupTopInset()
    }

    override fun updateMusicPrefView(enabled: Boolean) {
        view?.findViewById<SwitchCompat>(R.id.o1)?.apply {
            isChecked = enabled
            text = getSwitchStateTitle(enabled)
        }
    }

    /**
     * When premium is true, both the p1 switch and t1 are disabled, so the switch can't be clicked
     * to start another campaign. When it is false, both stay enabled.
     */
    override fun updateRemoveAdsPrefView(enabled: Boolean) {
        view?.findViewById<SwitchCompat>(R.id.p1)?.apply {
            isChecked = enabled
            text = getSwitchStateTitle(enabled)
            isEnabled = !enabled
        }
        view?.findViewById<TextView>(R.id.t1)?.isEnabled = !enabled
    }

    override fun updateSoundPrefView(enabled: Boolean) {
        view?.findViewById<SwitchCompat>(R.id.q1)?.apply {
            isChecked = enabled
            text = getSwitchStateTitle(enabled)
        }
    }

    override fun updateVibroPrefView(enabled: Boolean) {
        view?.findViewById<SwitchCompat>(R.id.r1)?.apply {
            isChecked = enabled
            text = getSwitchStateTitle(enabled)
        }
    }

    // Pads the header panel down by the top inset it receives.
    private fun setupTopInset() {
        requireView().findViewById<LinearLayout>(R.id.r0).getMarginTopToHandleCutout { _, top ->
            with(requireView().findViewById<LinearLayout>(R.id.r0)) {
                setPadding(paddingLeft, top, paddingRight, paddingBottom)
            }
        }
    }

    /**
     * Does nothing; the header's top padding is set in setupTopInset instead.
     */
    override fun onApplyTopInset(inset: Int, view: View) {

    }
}
