// Stand-in for Firebase IID's InstanceIdResult: the instance id and its push token.
package com.google.firebase.iid

interface InstanceIdResult {
    val id: String
    val token: String
}
