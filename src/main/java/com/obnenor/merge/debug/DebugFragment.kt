/*
 * Builds a debug screen whose widgets read and write stored flags, booster and wheel credits, the
 * live game score and in-app purchases. onViewCreated wires every control in one pass, and each
 * init helper reaches the widgets through view!!, so the helpers must run only while the view
 * exists. Switches and number fields write into their preference on each change. The stage
 * checkbox saves its flag only after a dialog and then restarts the app. The product spinner
 * mirrors a purchase subscription, and a purchase is looked up by the spinner's position in
 * unconsumedPurchases.
 */
package com.obnenor.merge.debug

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatSpinner
import com.obnenor.billing.client.BillingManager
import com.obnenor.billing.model.Purchase
import com.obnenor.merge.ads.AdsController
import com.obnenor.merge.common.MainActivity
import com.obnenor.merge.common.base.BaseFragment
import com.obnenor.merge.common.navigation.AppRouter
import com.obnenor.merge.connectivity.ConnectivityChecker
import com.obnenor.merge.di.activityScope
import com.obnenor.merge.game.GameController
import com.obnenor.merge.game.R
import com.obnenor.merge.game.booster.BoosterPrefs
import com.obnenor.merge.game.cards.Card
import com.obnenor.merge.game.wheel.prefs.WheelPrefs
import com.obnenor.merge.store.InAppManager
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.f2prateek.rx.preferences2.Preference
import io.reactivex.rxkotlin.addTo
import timber.log.Timber
import org.koin.android.ext.android.inject

class DebugFragment : BaseFragment() {
    override fun getLayoutId() = R.layout.debug_fragment
    private val router: AppRouter by inject()
    internal val debugPrefs: DebugPrefs by inject()
    private val boosterPrefs: BoosterPrefs by inject()
    private val wheelPrefs: WheelPrefs by inject()
    private val connectivityManager:ConnectivityChecker by inject()
    /**
     * Taken from the activity scope rather than the global one, like adsController below, so score
     * edits and forced cards go to the controller of the hosting activity.
     */
    private val gameController : GameController by activityScope().inject()
    private val inAppManager: InAppManager by inject()
    private val adsController : AdsController by activityScope().inject()

    /**
     * Filled by the subscription in initProductsSelector, which adds purchases in the same order
     * as the spinner entries, so the Consume button reads it by the spinner's selected position.
     */
    private val unconsumedPurchases = mutableListOf<Purchase>()

    /**
     * Shows the preference's current value, then stores each text change that parses as an Int.
     * Empty or non-numeric text, such as a lone "-" typed before a negative number, leaves the
     * stored value unchanged, so clearing the field does not reset it to zero.
     */
    private fun initEditInputField(inputField: EditText, pref: Preference<Int>) {
        inputField.setText(pref.get().toString())
        inputField.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = Unit

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) return
                val number = s.toString().toIntOrNull()
                if (number != null) {
                    pref.set(number)
                }
            }
        })
    }

    /**
     * The list holds 1 default card, Card(5, 2), Card(10, 4), ten cards Card(10 down to 1, 1) and
     * Card(0, 0), 14 entries in all. The adapter is built from the same list in the same order, so
     * spinner positions 0 to 13 map straight back into cards.
     */
    private fun initForcedCardViews() {
        val cards = mutableListOf<Card>()
        cards += Card.createDefault()
        cards += Card(5, 2)
        cards += Card(10, 4)
        ((10 downTo 1).forEach { cards += Card(it, 1) })
        cards += Card(0, 0)

        val context = context!!
        val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, cards.map {
            it.stringValue()
        })
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val spinner = view!!.findViewById<AppCompatSpinner>(R.id.cardSpinner)
        spinner.adapter = adapter
        
        view!!.findViewById<Button>(R.id.buttonForceCard).setOnClickListener {
            cards[spinner.selectedItemPosition].let {
                // A card whose isFinished is true is never added as is. Type 2 is replaced by a
                // type-2 card with a random first argument from 1 to 5, and any other type by a
                // type-4 card with a random first argument from 6 to 10.
                val card = if (it.isFinished) {
                    if (it.type == 2) {
                        Card((1..5).random(), 2)
                    } else {
                        Card((6..10).random(), 4)
                    }
                } else it
                gameController.addCard(card)
            }
            Toast.makeText(context, "Card forced", Toast.LENGTH_SHORT).show()
        }
    }

    private fun initProductsSelector() {
        val context = context!!
        val adapter = ArrayAdapter<String>(context, android.R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val spinner = view!!.findViewById<Spinner>(R.id.selectorProducts)
        spinner.adapter = adapter

        // distinctUntilChanged skips an emission equal to the previous one. An empty list returns
        // before clearing, so the spinner and the list keep their last entries. Null entries are
        // dropped from both the list and the adapter.
        inAppManager.observeUnconsumedPurchases().distinctUntilChanged().subscribe() {
            if (it.isEmpty()) return@subscribe
            unconsumedPurchases.clear()
            unconsumedPurchases.addAll(it.filterNotNull())
            adapter.clear()
            adapter.addAll(it.mapNotNull { it?.productId })
        }.addTo(compositeDisposable)
        // This runs after the subscription above is in place, so whatever the load emits reaches
        // that handler.
        BillingManager.inApps.loadPurchases()
        view!!.findViewById<Button>(R.id.buttonConsume).setOnClickListener {
            // nothing is selected while no purchases have been loaded
            val purchase = unconsumedPurchases.getOrNull(spinner.selectedItemPosition) ?: return@setOnClickListener
            BillingManager.inApps.consumePurchase(purchase)
            // The spinner entry goes away at once instead of waiting for the subscription to emit
            // again.
            adapter.remove(purchase.productId)
        }
    }

    /**
     * Uses the same parsing rule as initEditInputField, but it writes through
     * gameController.setScoreSilently instead of a preference. The field starts with the score as
     * it was when the view was created.
     */
    private fun initScoreInputField() {
        view!!.findViewById<EditText>(R.id.editCurrentScore).setText(gameController.score.toString())
        view!!.findViewById<EditText>(R.id.editCurrentScore).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = Unit

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) return
                val number = s.toString().toIntOrNull()
                if (number != null) {
                    gameController.setScoreSilently(number)
                }
            }
        })
    }

    private fun initStageGandalfCheckBox() {
        val checkBox = view!!.findViewById<AppCompatCheckBox>(R.id.stageGandalf)
        val isStageGandalf = debugPrefs.isStageGandalf.get()
        checkBox.isChecked = isStageGandalf
        // Every change of the box opens the dialog, and the flag is saved only when Ok is pressed.
        checkBox.setOnCheckedChangeListener { _, isChecked ->
            AlertDialog.Builder(context!!).apply {
                setTitle("Are you sure?")
                setMessage("App will be force stopped to apply changes.")
                setCancelable(false)
                setPositiveButton("Ok") { _, _ ->
                    debugPrefs.isStageGandalf.set(isChecked)
                    // After 500 ms, it starts MainActivity as the root of a new task and then
                    // exits the process, so the saved flag takes effect on a fresh launch, as the
                    // dialog warns.
                    Handler().postDelayed({
                        context.startActivity(Intent.makeRestartActivityTask(Intent(context, MainActivity::class.java).component))
                        System.exit(0)
                    }, 500)
                }
                setNegativeButton("Cancel", NoOpDialogListener)
            }.create().show()
        }
    }

    /**
     * A shared Cancel listener that does nothing itself. AlertDialog dismisses on any button
     * press.
     */
    private object NoOpDialogListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) = Unit
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageButton>(R.id.buttonClose).setOnClickListener { onCloseClick() }
        // Each switch gets its stored state before its listener is attached, so setting the
        // initial state writes nothing back to the preference.
        view.findViewById<Switch>(R.id.forcePremiumSwitch).isChecked = debugPrefs.isForcePremium.get()
        view.findViewById<Switch>(R.id.forcePremiumSwitch).setOnCheckedChangeListener { _, isChecked ->
            debugPrefs.isForcePremium.set(isChecked)
        }

        view.findViewById<Switch>(R.id.fakeRewardedImpression).isChecked = debugPrefs.isFakeRewardedImpression.get()
        view.findViewById<Switch>(R.id.fakeRewardedImpression).setOnCheckedChangeListener { _, isChecked ->
            debugPrefs.isFakeRewardedImpression.set(isChecked)
        }
        view.findViewById<Switch>(R.id.disableInterstitial).isChecked = debugPrefs.isInterstitialDisabled.get()
        view.findViewById<Switch>(R.id.disableInterstitial).setOnCheckedChangeListener { _, isChecked ->
            debugPrefs.isInterstitialDisabled.set(isChecked)
        }
        // The helpers called below find their widgets through the fragment's view property, which
        // is already set when onViewCreated runs.
        initStageGandalfCheckBox()
        // effect credits init
        initEditInputField(view.findViewById(R.id.editStepBack), boosterPrefs.undoCredit())
        initEditInputField(view.findViewById(R.id.editSwap), boosterPrefs.swapCredit())
        initEditInputField(view.findViewById(R.id.editDelete), boosterPrefs.deleteCredit())
        initEditInputField(view.findViewById(R.id.editFreeSpins), wheelPrefs.freeSpinsCount)

        initForcedCardViews()

        initScoreInputField()
        setBuildNumberView()
        initProductsSelector()
        showFirebaseToken()

        view.findViewById<Button>(R.id.buttonAdsDebug).setOnClickListener {
            adsController.showDebugMenu()
        }
    }

    private fun onCloseClick() {
        router.exit()
    }

    private fun setBuildNumberView() {
        // The build label is a fixed string and is not read from the build configuration.
        view!!.findViewById<TextView>(R.id.tvBuildNumber).text = "v 2.4.0.0 (992)"
    }

    /**
     * As an object it holds no state and captures no fragment, so the same instance can serve
     * every token request.
     */
    private object FirebaseTokenListener: OnCompleteListener<InstanceIdResult> {
        override fun onComplete(task: Task<InstanceIdResult>) {
            // An unfinished or failed task or a null result logs nothing. Errors are reported by
            // FirebaseFailureListener.
            if (!task.isSuccessful) {
                return
            }
            task.result?.token?.let {
                Timber.d("FIREBASE_TOKEN: $it")
            }
        }
    }

    /**
     * Also stateless; it logs any failure of the instance ID task at info level.
     */
    private object FirebaseFailureListener: OnFailureListener {
        override fun onFailure(exception: Exception) {
            Timber.i("Could not receive firebase token with exception $exception")
        }
    }

    /**
     * The instance ID is requested only when the connectivity check passes. Otherwise the method
     * only logs, and nothing on this screen tries again.
     */
    private fun showFirebaseToken() {
        if(connectivityManager.isConnected())
        {
            // Both listeners are attached to the same task. On failure, the complete listener
            // returns early and the failure listener logs the exception.
            FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(FirebaseTokenListener)
                .addOnFailureListener(FirebaseFailureListener)
        } else
        {
            Timber.i("Could not register FCM without the internet")
        }

    }
}
