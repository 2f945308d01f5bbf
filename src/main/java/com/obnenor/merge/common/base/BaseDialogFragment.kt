/*
 * Base for transparent fullscreen dialogs: subclasses supply a layout and may override
 * cancelability, the close action or the animation style. The window is marked not focusable while
 * the view is built in onCreateView, and onStart clears that flag again, so the two steps depend
 * on that call order. Showing goes through a commit that tolerates state loss, and
 * dismissDialogListener runs from each onDismiss.
 */
package com.obnenor.merge.common.base

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.annotation.LayoutRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.obnenor.merge.R
import com.obnenor.merge.animation.configFullscreenMode
import io.reactivex.disposables.CompositeDisposable

abstract class BaseDialogFragment : DialogFragment() {
    protected val compositeDisposable = CompositeDisposable()

    open val customAnimationStyle: Int? = R.style.DialogAnimationStyle
    var dismissDialogListener: (() -> Unit)? = null

    interface DialogCallback

    open val callback: DialogCallback? = null

    @LayoutRes abstract fun getLayoutId(): Int

    protected open fun isDialogCancelable() = true


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set here and again in onCreateDialog, so one override of isDialogCancelable controls
        // back, outside touches and the fragment's own cancel flag.
        isCancelable = isDialogCancelable()
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        // A null style counts as 0, so overriding customAnimationStyle with null or 0 gives no
        // fragment animation; any positive id picks the fall-down or throw-up animation, whatever
        // style it names.
        return if((customAnimationStyle ?: 0) > 0) {
            if (enter) {
                AnimationUtils.loadAnimation(requireActivity(), R.anim.anim_dialog_fall_down)
            } else {
                AnimationUtils.loadAnimation(requireActivity(), R.anim.anim_dialog_throw_up)
            }
        } else null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
            object : Dialog(requireActivity(), R.style.Theme_MergeMaster_Dialog) {
                // Back goes through closeDialog instead of cancel, so a subclass override of
                // closeDialog runs; when not cancelable, back does nothing.
                override fun onBackPressed() {
                    if (isDialogCancelable()) closeDialog()
                }
            }
                    .also {
                        isCancelable = isDialogCancelable()
                        it.setCanceledOnTouchOutside(isDialogCancelable())
                    }

    protected open fun closeDialog() {
        // Allowing state loss lets the dialog close even after the host has saved its state.
        dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Window features must be requested before content is set on the dialog, which
            // DialogFragment does only after this view is returned.
            window.requestFeature(STYLE_NO_TITLE)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            )
            window.configFullscreenMode()
            // With a null style the theme's window animation stays in place.
            customAnimationStyle?.let { style ->
                window.attributes?.windowAnimations = style
            }
        }
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onDestroyView() {
        compositeDisposable.clear()
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissDialogListener?.invoke()
    }

    /**
     * Replaces the base show with its own add and commitAllowingStateLoss, so showing after
     * onSaveInstanceState does not throw.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        val transaction = manager.beginTransaction()
        transaction.add(this, tag)
        transaction.commitAllowingStateLoss()
    }
}
