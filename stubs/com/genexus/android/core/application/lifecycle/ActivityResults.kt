// Stand-in for the host framework's activity result registrations: each request is registered with the activity
// in front, and again whenever another activity comes to the front.
package com.genexus.android.core.application.lifecycle

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import com.genexus.android.core.activities.ActivityHelper
import com.genexus.android.core.application.DefaultActivityLifecycleCallbacks

interface OnContractRegisteredForResultCallback<I> {
    fun registeredForResult(launcher: ActivityResultLauncher<I>)
}

class ActivityForResultRequest<I, O>(
    val key: String,
    val contract: ActivityResultContract<I, O>,
    val callback: ActivityResultCallback<O>,
    val registeredCallback: OnContractRegisteredForResultCallback<I>
)

class ActivityResultRegistryHolder : DefaultActivityLifecycleCallbacks() {
    private val requests = mutableListOf<ActivityForResultRequest<*, *>>()

    fun registerForResult(request: ActivityForResultRequest<*, *>) {
        requests.add(request)
        (ActivityHelper.getCurrentActivity() as? ComponentActivity)?.let { register(it, request) }
    }

    override fun onActivityResumed(activity: Activity) {
        if (activity is ComponentActivity) requests.forEach { register(activity, it) }
    }

    private fun <I, O> register(activity: ComponentActivity, request: ActivityForResultRequest<I, O>) {
        val launcher = activity.activityResultRegistry.register(request.key, request.contract, request.callback)
        request.registeredCallback.registeredForResult(launcher)
    }
}
