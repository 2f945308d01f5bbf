/*
 * Shows the rules screen from its layout, and a tap on the back button calls exit() on the
 * AppRouter.
 */
package com.obnenor.merge.settings.rules

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import com.obnenor.merge.common.base.BaseFragment
import com.obnenor.merge.common.navigation.AppRouter
import com.obnenor.merge.game.R
import org.koin.android.ext.android.getKoin

class RulesFragment : BaseFragment() {

    /**
     * Looked up from Koin only when first used, which here is the first back tap.
     */
    private val router: AppRouter by lazy { getKoin().get<AppRouter>() }

    override fun getLayoutId(): Int = R.layout.fragment_rules

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageButton>(R.id.btnBack).apply {
            setOnClickListener {
                router.exit()
            }
        }
    }
}
