/*
 * Builds a consent screen from a Bundle. Builder writes resource ids and strings under the keys in
 * Config, and build() attaches the Bundle as the fragment's arguments. onViewCreated reads them
 * back onto the views of fragment_gdpr. The fragment keeps no state of its own; accepting and
 * closing act through ConsentManager and the host activity.
 */
package com.obnenor.core.gdpr.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.obnenor.core.R
import com.obnenor.core.consent.ConsentManager

/**
 * The consent screen: title, description, animation and a policy link that opens [WebViewActivity].
 * Accepting stores the consent ([ConsentManager.grant]); the host watches [ConsentManager.granted].
 * Close leaves the app without consent.
 */
class GDPRFragment : Fragment() {

    /**
     * Argument keys shared by Builder and onViewCreated. Renaming a key on one side only would
     * make its value read as missing.
     */
    companion object Config {
        private const val TITLE = "title"
        private const val DESCRIPTION = "description"
        private const val ACCEPT = "accept"
        private const val POLICY = "policy"
        private const val POLICY_URL = "policy_url"
        private const val BACKGROUND = "background"
        private const val ICON = "icon"
        private const val CLOSE_ICON = "close_icon"
        private const val ANIMATION = "animation"
    }

    /**
     * Each setter returns the Unit of the Bundle put, so the setters are called one by one and
     * build() comes last. An id that is never set reads back as 0.
     */
    class Builder {
        private val args = Bundle()

        fun setTitleRes(res: Int) = args.putInt(TITLE, res)
        fun setDescriptionRes(res: Int) = args.putInt(DESCRIPTION, res)
        fun setAcceptButtonText(res: Int) = args.putInt(ACCEPT, res)
        fun setPolicyRes(res: Int) = args.putInt(POLICY, res)
        fun setPolicyUrl(url: String) = args.putString(POLICY_URL, url)
        fun setBackgroundRes(res: Int) = args.putInt(BACKGROUND, res)
        fun setIconRes(res: Int) = args.putInt(ICON, res)
        fun setCloseIconRes(res: Int) = args.putInt(CLOSE_ICON, res)
        fun setAnimationPath(path: String) = args.putString(ANIMATION, path)

        fun build() = GDPRFragment().apply { arguments = args }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_gdpr, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // requireArguments throws if the fragment was created without build().
        val args = requireArguments()
        // Background, icon and close icon treat 0 as unset and keep the layout's own values.
        // getInt returns 0 for a missing key.
        args.getInt(BACKGROUND).takeIf { it != 0 }?.let { view.setBackgroundResource(it) }
        args.getInt(ICON).takeIf { it != 0 }?.let { view.findViewById<ImageView>(R.id.gdprIcon).setImageResource(it) }
        // The animation is loaded from the given asset path and played only when a path was set.
        args.getString(ANIMATION)?.let {
            view.findViewById<LottieAnimationView>(R.id.gdprAnimation).apply { setAnimation(it); playAnimation() }
        }
        // Title, description, policy and accept text have no 0 check, so they must be set. Zero
        // names no string resource, and setText(0) throws.
        view.findViewById<TextView>(R.id.gdprTitle).setText(args.getInt(TITLE))
        view.findViewById<TextView>(R.id.gdprDescription).setText(args.getInt(DESCRIPTION))
        view.findViewById<TextView>(R.id.gdprPolicy).apply {
            setText(args.getInt(POLICY))
            setOnClickListener {
                // The URL is read at click time; if it was never set, a null extra is passed on.
                startActivity(Intent(context, WebViewActivity::class.java).putExtra(WebViewActivity.URL, args.getString(POLICY_URL)))
            }
        }
        view.findViewById<Button>(R.id.gdprAccept).apply {
            setText(args.getInt(ACCEPT))
            // Each click creates a new ConsentManager from the current context.
            setOnClickListener { ConsentManager(requireContext()).grant() }
        }
        view.findViewById<ImageButton>(R.id.gdprClose).apply {
            args.getInt(CLOSE_ICON).takeIf { it != 0 }?.let { setImageResource(it) }
            // Finishes the hosting activity, not just this fragment.
            setOnClickListener { requireActivity().finish() }
        }
    }
}
