package com.obnenor.merge.common.navigation

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentFactory
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.obnenor.merge.common.navigation.commands.AddScreenCommand
import com.obnenor.merge.game.GameFragment
import com.github.terrakok.cicerone.Command
import com.github.terrakok.cicerone.androidx.AppNavigator
import com.github.terrakok.cicerone.androidx.FragmentScreen

/**
 * Navigator with support adding screens to stack
 */
class AppScreenNavigator(
    activity: FragmentActivity,
    containerId: Int,
    fragmentManager: FragmentManager = activity.supportFragmentManager,
    fragmentFactory: FragmentFactory = fragmentManager.fragmentFactory
) : AppNavigator(activity, containerId, fragmentManager, fragmentFactory) {

    /**
     * Open screen above another fragments
     */
    private fun showScreen(command: AddScreenCommand) {
        // Only a FragmentScreen is accepted here. Any other Screen type throws ClassCastException.
        val screen = command.screen as FragmentScreen

        val fragment = screen.createFragment(fragmentFactory)

        // The setup runs on the same transaction that adds the screen
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.setReorderingAllowed(true)
        setupFragmentTransaction(
            screen,
            fragmentTransaction,
            fragmentManager.findFragmentById(containerId),
            fragment
        )

        // add is used rather than replace, so the current fragment stays beneath the new one.
        fragmentTransaction.add(containerId, fragment)
        // Tagging the entry with screenKey lets Back pop this added screen alone.
        fragmentTransaction
            .addToBackStack(screen.screenKey)
            .commit()

        // This keeps localStackCopy in step with the back-stack entry just committed.
        localStackCopy.add(screen.screenKey)
    }


    /**
     * Called on executing navigation command
     *
     * @param command navigation command
     */
    override fun applyCommand(command: Command) {
        // Only AddScreenCommand is handled here. Every other command goes to AppNavigator.
        when (command) {
            is AddScreenCommand -> showScreen(command)
            else -> super.applyCommand(command)
        }
    }

    /**
     * Called on adding a new fragment
     * Here we should set some important flags to fragment transaction
     *
     * @param screen screen
     * @param fragmentTransaction fragment transaction entity
     * @param currentFragment current fragment for replace
     * @param nextFragment next fragment
     */
    override fun setupFragmentTransaction(
        screen: FragmentScreen,
        fragmentTransaction: FragmentTransaction,
        currentFragment: Fragment?,
        nextFragment: Fragment
    ) {
        // A transaction carrying GameFragment runs with reordering off. For other fragments the
        // flag is left as it was.
        if (nextFragment is GameFragment) {
            fragmentTransaction.setReorderingAllowed(false)
        }
    }

}
