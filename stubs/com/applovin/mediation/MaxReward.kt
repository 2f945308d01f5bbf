// Stand-in for AppLovin MAX's MaxReward, handed to onUserRewarded (no members read).
package com.applovin.mediation

interface MaxReward
