/*
 * Checks that an action passed to whenGranted waits until consent is granted, runs just once even
 * when grant is called twice, and that a new ConsentManager on the same application reads the
 * consent back as granted.
 */
package com.obnenor.core

import org.robolectric.RuntimeEnvironment
import com.obnenor.core.consent.ConsentManager
import com.obnenor.core.consent.whenGranted
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConsentManagerTest {

    @Test
    fun actionWaitsForConsentThenRunsOnceAndConsentIsStored() {
        val consent = ConsentManager(RuntimeEnvironment.getApplication())
        var runs = 0
        consent.whenGranted { runs++ }
        assertEquals(0, runs)
        assertFalse(consent.isGranted())

        consent.grant()
        // A second grant must not run the waiting action again.
        consent.grant()

        assertEquals(1, runs)
        // A new instance holds nothing in memory, so this reads the stored consent.
        assertTrue(ConsentManager(RuntimeEnvironment.getApplication()).isGranted())
    }
}
