/*
 * Asks the user to confirm a restart. showRestartDialog creates the dialog, stores the caller's
 * action and shows it under a fixed tag. Confirm runs the action and then closes the dialog, while
 * cancel only closes it.
 */
package com.obnenor.merge.pause.dialog

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.obnenor.merge.common.base.BaseDialogFragment
import com.obnenor.merge.game.R

class RestartGameDialog: BaseDialogFragment() {

    companion object {
        private const val TAG = "RestartGameDialog"

        /**
         * The action is kept only in this instance's property, not in the fragment arguments. An
         * instance created any other way keeps the no-op default.
         */
        fun showRestartDialog(fragmentManager: FragmentManager, action: () -> Unit) {
            val dialog = RestartGameDialog().apply {
                actionListener = { action.invoke() }
            }

            dialog.show(fragmentManager, TAG)
        }
    }

    /**
     * Defaults to a no-op, so a confirm tap with no action set simply closes the dialog.
     */
    var actionListener: () -> Unit = {}

    override fun getLayoutId(): Int = R.layout.dialog_restart_game

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.btnConfirm).setOnClickListener {
            // The action runs before closeDialog, while this dialog is still showing.
            actionListener.invoke()
            closeDialog()
        }

        requireView().findViewById<TextView>(R.id.btnCancel).setOnClickListener {
            closeDialog()
        }
    }

}
