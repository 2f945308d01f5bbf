/*
 * Shows a campaign in an Android Dialog, either as a text alert or as an image popup loaded from a
 * URL. showInApp and showPromo wrap the product or destination callback into an action lambda and
 * pass it to presentCreative, which picks the presentation by the creative's runtime type. The
 * alert and image paths both store the active campaign and dialog in the shared fields, report an
 * impression to the CampaignListener, and route clicks to action or close handlers. isShowing
 * reads only the campaign field, so dismissDialog clears both fields to mark the popup as gone.
 */
package com.obnenor.gandalf.popup

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.graphics.ColorUtils
import com.obnenor.gandalf.R
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.CreativeBackground
import com.obnenor.gandalf.model.InAppCampaign
import com.obnenor.gandalf.model.InAppProduct
import com.obnenor.gandalf.model.PromoCampaign
import com.obnenor.gandalf.model.PromoDestination
import com.obnenor.gandalf.model.internal.Creative
import com.obnenor.gandalf.model.internal.ImageCreative
import com.obnenor.gandalf.model.internal.NotificationAlertCreative
import com.obnenor.gandalf.model.internal.SystemAlertCreative
import com.obnenor.gandalf.utils.Logger
import com.obnenor.gandalf.utils.extensions.getDisplayWidth
import com.obnenor.gandalf.utils.extensions.isFullScreen
import com.obnenor.gandalf.utils.extensions.setVisible
import com.obnenor.gandalf.utils.extensions.setupCutoutInsets
import com.obnenor.gandalf.utils.extensions.showFullScreen
import kotlin.math.min

/**
 * When animationStyle is set, background dialogs use it as their window animation and read
 * GandalfPopup attributes from it; fullscreen and alert dialogs ignore it.
 */
class CampaignPopup(private val animationStyle: Int? = null) {
    private var dialog: Dialog? = null
    /**
     * Set before a dialog is shown, and this field, not the dialog, decides isShowing.
     */
    private var campaign: Campaign? = null

    /**
     * A failed dismiss is only logged, so the fields are still reset; otherwise isShowing would
     * stay true after the popup is gone.
     */
    private fun dismissDialog(dialog: DialogInterface) {
        try {
            dialog.dismiss()
        } catch (exc: Exception) {
            Logger.error("Error while closing dialog.", exc)
        }
        this.campaign = null
        this.dialog = null
    }

    /**
     * Uses layout a with no background or animation, so the image fills the whole window.
     */
    private fun createFullscreenDialog(activity: Activity) : Dialog =
        Dialog( activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen ).apply {
        requestWindowFeature( Window. FEATURE_NO_TITLE )
        setContentView( R. layout.a)
    }

    private fun createBackgroundDialog(activity: Activity, background: CreativeBackground?) : Dialog =
        Dialog( activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen ).apply {
        requestWindowFeature( Window.FEATURE_NO_TITLE )
        background?.let { bg ->
            val bgColor = ColorUtils.setAlphaComponent(Color.parseColor(bg.color ?: "#000000"), bg.alpha())
            window?.setBackgroundDrawable(ColorDrawable(bgColor))
            // The window animation is set only when a background is given.
            animationStyle?.let { window?.attributes?.windowAnimations = it }
        }
        setContentView( R. layout.b)
        // Runs after setContentView because applyPopupStyle finds views with findViewById, which
        // cannot find them before the content is set.
        animationStyle?.let { applyPopupStyle(this, it) }
    }

    private fun applyPopupStyle(dialog: Dialog, style: Int){
        // The TypedArray is recycled in finally, even when reading an attribute throws.
        val attributes = dialog.context.obtainStyledAttributes( style, R.styleable.GandalfPopup)
        try {
            attributes.run {
                getDrawable(R.styleable.GandalfPopup_popupCloseIcon)?.let { shape ->
                    dialog.findViewById<ImageView>(R.id.a)?.let { iv ->
                        iv.setImageDrawable(shape)
                    }
                }
                // A content background from the style also makes view d visible.
                getDrawable(R.styleable.GandalfPopup_popupContentBackground)?.let { shape ->
                    dialog.findViewById<ImageView>(R.id.d).apply{
                        background = shape
                        visibility = View.VISIBLE
                    }
                }
                val contentWidth = getDimensionPixelSize(R.styleable.GandalfPopup_popupContentWidth, 0)
                // The default of 0 means the layout's own width is kept.
                if(contentWidth > 0){
                    dialog.findViewById<FrameLayout>(R.id.g).apply{
                        layoutParams.width = contentWidth
                    }
                }
                // Runs even when the attribute is absent, in which case all four card margins are
                // set to 0.
                getDimensionPixelSize(R.styleable.GandalfPopup_popupCardMargin, 0).let {
                    dialog.findViewById<CardView>(R.id.e).apply {
                        (layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                            marginStart = it
                            marginEnd = it
                            topMargin = it
                            bottomMargin = it
                        }

                    }
                }
            }
        } catch (exc: Exception) {
            Logger.error("Error while apply popup style attributes.", exc)
        } finally {
            attributes.recycle()
        }
    }

    private fun isShowing() = this.campaign != null

    private fun showAlert(
            activity: Activity,
            campaign: Campaign,
            alertInfo: AlertInfo,
            callback: CampaignListener,
            campaignAction: (() -> Unit)? = null
    ) {
        // The campaign is recorded and the impression reported before the dialog is built and
        // shown.
        this.campaign = campaign
        callback.onCampaignImpression(campaign.type)

        val dialog = Dialog(activity).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            // Back and outside taps do nothing, so only the two buttons can end the alert.
            setCancelable(false)
            setContentView(R.layout.c)
            // Called after setContentView so the size applies to the inflated window.
            sizeWindow(activity, window)
        }
        alertInfo.title?.let { title ->
            dialog.findViewById<TextView>(R.id.j).apply {
                visibility = View.VISIBLE
                text = title
            }
        }
        dialog.findViewById<TextView>(R.id.i).apply {
            text = alertInfo.message
        }

        dialog.findViewById<Button>(R.id.b).apply {
            text = alertInfo.closeBtn
        }
        alertInfo.actionBtn?.let { actionBtn ->
            dialog.findViewById<Button>(R.id.c).apply {
                visibility = View.VISIBLE
                text = actionBtn
            }
        }

        // The listener is set even when no action text exists and button c stays hidden.
        dialog.findViewById<Button>(R.id.c).setOnClickListener {
            // Only promo campaigns close on the action; others stay open while the action callbacks
            // run.
            if(campaign.isPromoCampaign()) dismissDialog(dialog)
            // For promo campaigns these callbacks run after the fields have already been cleared.
            callback.onCampaignAction(campaign.type)
            campaignAction?.invoke()
        }
        dialog.findViewById<Button>(R.id.b).setOnClickListener {
            dismissDialog(dialog)
            callback.onCampaignClosed(campaign.type)
        }

        this.dialog = dialog
        // The alert follows the activity's fullscreen mode, unlike image dialogs, which always use
        // showFullScreen.
        if (activity.isFullScreen()) {
            this.dialog?.showFullScreen()
        } else {
            this.dialog?.show()
        }
    }

    fun dismiss() {
        // Does nothing when no dialog is stored.
        this.dialog?.let{ dismissDialog(it) }
    }

    private fun sizeWindow(context: Context, window: Window?){
        val maxWidth = context.resources.getDimensionPixelSize(R.dimen.b)
        val paddingH = context.resources.getDimensionPixelSize(R.dimen.a)
        window?.windowManager?.let { wm ->
            val screenW = wm.getDisplayWidth()
            // Width is the smaller of the max dimension and the screen width minus padding on both
            // sides; with maxWidth 900 and padding 48, a 1080 screen gives min(900, 984) = 900 and
            // a 720 screen gives min(900, 624) = 624. Height wraps the content, and nothing
            // changes if the window manager is null.
            window.setLayout(min(maxWidth, screenW - paddingH * 2), WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    fun showInApp(activity: Activity,
                  campaign: InAppCampaign,
                  showButtonTimeout: Int? = null,
                  callback: CampaignListener,
                  productClickListener: (InAppProduct) -> Unit
    ) {
        // Only the first product is offered; an empty list logs an error and returns without any
        // listener callback.
        val product = campaign.products.firstOrNull()
        if(product == null){
            val error = "Can't present inApp campaign (${campaign.name}). Product info is missed."
            Logger.error(error, IllegalArgumentException(error))
            return
        }

        presentCreative(activity, campaign, campaign.creative, showButtonTimeout, callback) {
            productClickListener(product)
        }
    }

    fun showPromo(activity: Activity,
                  campaign: PromoCampaign,
                  showButtonTimeout: Int? = null,
                  callback: CampaignListener,
                  redirection : (PromoDestination) -> Unit
    ) {
        presentCreative(activity, campaign, campaign.creative, showButtonTimeout, callback) {
            // The destination is read when the action fires, not when the popup is shown.
            redirection(campaign.destination)
        }
    }

    private fun presentCreative(activity: Activity,
                                campaign: Campaign,
                                creative: Creative?,
                                showButtonTimeout: Int?,
                                callback: CampaignListener,
                                campaignAction: () -> Unit
    ) {
        // Any popup already on screen is closed before the new one is prepared.
        if(this.isShowing()) dismiss()

        when (creative) {
            is SystemAlertCreative -> {
                val alertInfo = creative.alertInfo()
                // Only system alerts pass campaignAction; a notification alert's action reports the
                // end to the listener alone.
                val actionBlock: () -> Unit = { campaignAction() }
                showAlert(activity, campaign, alertInfo, callback, actionBlock)
            }
            is NotificationAlertCreative -> {
                val alertInfo = creative.alertInfo()
                showAlert(activity, campaign, alertInfo, callback)
            }
            is ImageCreative -> {
                presentImage(activity, campaign, creative, showButtonTimeout, callback, campaignAction)
            }
            else ->{
                // An unsupported creative is only logged; the listener gets no callback.
                val error = "Can't present campaign (${campaign.name}). Unsupported creative type: $creative"
                Logger.error(error, IllegalArgumentException(error))
            }
        }
    }

    private fun presentImage(
        activity: Activity,
        campaign: Campaign,
        creative: ImageCreative,
        showButtonTimeout: Int?,
        callback: CampaignListener,
        campaignAction: () -> Unit
    ) {
        val urlPortrait = creative.portrait
        // Without a portrait URL nothing is shown and the listener is not told.
        urlPortrait ?: return

        // The creative's own timeout delays the close icon, while the showButtonTimeout parameter
        // limits how long image loading may take.
        val toBtnShowTimeout = creative.showButtonTimeout
        // Both flags are captured by the load callback and the timeout runnable; once the timeout
        // has run, a late image is dropped.
        var waitingStarted = true
        var imageLoaded = false

        activity.loadImageResource(urlPortrait) {
            if (!waitingStarted) return@loadImageResource
            imageLoaded = true

            // Checked again because another popup may have opened while the image was loading.
            if (isShowing()) dismiss()
            this.campaign = campaign
            callback.onCampaignImpression(campaign.type)
            showImageDialog(activity, campaign, creative, it, toBtnShowTimeout ?: 0, callback, campaignAction)
        }

        // With no timeout, the popup waits for the image indefinitely and never reports failure.
        if(showButtonTimeout == null) return

        // Report a timeout if the image has not been loaded in time
        val handler = Handler()
        // The timeout is given in seconds, so 5 becomes 5000 ms.
        val delayMs = showButtonTimeout * 1000L
        handler.postDelayed({
            waitingStarted = false
            // If the image already arrived, the timeout only closes the window for later loads.
            if(!imageLoaded){
                callback.onCampaignFailed(campaign.type, "Timeout")
            }
        }, delayMs)

    }

    private fun showImageDialog(
        activity: Activity,
        campaign: Campaign,
        creative: ImageCreative,
        bitmap: Bitmap,
        showButtonTimeout: Int,
        callback: CampaignListener,
        campaignAction: () -> Unit

    ) {
        // A fullscreen creative ignores its background setting.
        val dialog = if (creative.isFullscreen()) createFullscreenDialog(activity)
        else createBackgroundDialog(activity, creative.background)
        // The popup starts uncancelable; back press is allowed later only for promo campaigns,
        // once the close icon appears.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.findViewById<ImageView>(R.id.h).apply {
            setImageBitmap(bitmap)
        }
        // Promo campaigns close on an image tap, while other campaigns stay open as the action
        // runs.
        dialog.findViewById<ImageView>(R.id.h).setOnClickListener {
            if(campaign.isPromoCampaign()) dismissDialog(dialog)
            callback.onCampaignAction(campaign.type)
            campaignAction()
        }

        dialog.findViewById<ImageView>(R.id.a).apply {
            setOnClickListener {
                dismissDialog(dialog)
                callback.onCampaignClosed(campaign.type)
            }
            // 0 shows the close icon at once; otherwise the delay is in seconds, so 3 shows it
            // after 3000 ms.
            if(showButtonTimeout == 0) {
                visibility = View.VISIBLE
                dialog.setCancelable(campaign.isPromoCampaign())
            }
            else{
                postDelayed({
                    // The view is looked up again because the posted block runs later.
                    dialog.findViewById<ImageView>(R.id.a)?.apply { setVisible(true) }
                    dialog.setCancelable(campaign.isPromoCampaign())
                }, showButtonTimeout * 1000L)
            }
        }

        this.dialog = dialog
        dialog.showFullScreen()

        // After showing, the top of the close icon is padded by the display cutout inset, and the
        // root's other paddings are copied; an inset of zero or less leaves the padding unchanged.
        val rootView = dialog.findViewById<RelativeLayout>(R.id.f)
        rootView?.setupCutoutInsets { cutoutInset ->
            if(cutoutInset <= 0) return@setupCutoutInsets
            rootView.findViewById<ImageView>(R.id.a).setPaddingRelative(
                rootView.paddingStart,
                cutoutInset,
                rootView.paddingEnd,
                rootView.paddingBottom
            )

        }
    }
}
