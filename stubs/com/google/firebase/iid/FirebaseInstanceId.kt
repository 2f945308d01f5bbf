// Stand-in for Firebase IID's FirebaseInstanceId (no messaging server here): the instance id and
// token are made once per process on this device.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseInstanceId private constructor() {
    /**
     * New UUIDs each process here, where the real id and token are stored and outlive the process.
     */
    private val result = object : InstanceIdResult {
        override val id = UUID.randomUUID().toString()
        override val token = UUID.randomUUID().toString()
    }

    val instanceId: Task<InstanceIdResult> get() = Tasks.forResult(result)

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance() = instance
    }
}
