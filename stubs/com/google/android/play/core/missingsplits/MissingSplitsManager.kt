// Stand-in for Play Core's MissingSplitsManager (Play Core is not served): see the factory.
package com.google.android.play.core.missingsplits

interface MissingSplitsManager {
    fun disableAppIfMissingRequiredSplits(): Boolean
}
