// Stand-in for the HyprMX SDK's ThreadAssert (handed to InitializationController, no members called).
package com.hyprmx.android.sdk.assert_

class ThreadAssert
