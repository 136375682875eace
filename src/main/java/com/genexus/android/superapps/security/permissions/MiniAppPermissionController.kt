/*
 * Runs a mini app's request for several permissions through an activity-result contract, which is
 * registered with the application's result registry when the controller is built. Registering
 * hands back a launcher, and the controller keeps it. A caller sets the mini app and then calls
 * request. That call stores the permissions, request code and callback, launches the contract and
 * turns off the opening transition. The result map becomes two parallel arrays, one of names and
 * one of grant codes, which go to the stored callback. After that, all per-request state is
 * cleared, including the mini app, so setMiniApp must be called again before the next request.
 */
package com.genexus.android.superapps.security.permissions

import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import com.genexus.android.core.activities.ActivityHelper
import com.genexus.android.core.application.lifecycle.ActivityForResultRequest
import com.genexus.android.core.application.lifecycle.OnContractRegisteredForResultCallback
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.common.ActivityApi34Helper
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.core.superapps.permissions.OnMiniAppRequestPermissionResultCallback
import com.genexus.android.superapps.security.permissions.contracts.MiniAppContracts
import com.genexus.android.superapps.security.permissions.contracts.MultiplePermissionRequest

class MiniAppPermissionController {
	private var miniApp: MiniApp? = null
	private var launcher: ActivityResultLauncher<MultiplePermissionRequest>? = null
	private var callback: OnMiniAppRequestPermissionResultCallback? = null
	private var permissions: Array<String>? = null
	private var requestCode = 0

	private val onContractRegisteredCallback = object : OnContractRegisteredForResultCallback<MultiplePermissionRequest> {
		override fun registeredForResult(launcher: ActivityResultLauncher<MultiplePermissionRequest>) {
			// Until this runs, launcher stays null.
			this@MiniAppPermissionController.launcher = launcher
		}
	}

	fun getMiniApp(): MiniApp? {
		return miniApp
	}

	fun setMiniApp(miniApp: MiniApp?) {
		this.miniApp = miniApp
	}

	fun request(
		permissions: Array<String>,
		requestCode: Int,
		callback: OnMiniAppRequestPermissionResultCallback,
	) {
		val miniApp = miniApp ?: throw IllegalStateException("MiniApp has to be set at this point")

		this.permissions = permissions
		this.requestCode = requestCode
		this.callback = callback

		// If the launcher has not been delivered yet, nothing is launched and the callback is
		// never invoked.
		launcher?.launch(MultiplePermissionRequest(miniApp, permissions))
		ActivityApi34Helper.overrideOpenActivityTransition(ActivityHelper.getCurrentActivity(), 0, 0)
	}

	private val request: ActivityForResultRequest<MultiplePermissionRequest, Map<String, Boolean?>>
		get() = ActivityForResultRequest(
			REQUEST_KEY,
			MiniAppContracts.RequestMultiplePermissions(),
			onActivityResultCallback,
			onContractRegisteredCallback
		)

	private fun clearVariables() {
		requestCode = 0
		permissions = null
		callback = null
		miniApp = null
	}

	private fun onActivityResult(result: Map<String, Boolean?>) {
		// Keys and values of one map iterate in the same order, so index i of both arrays refers
		// to the same permission; for example {CAMERA=true, LOCATION=null} gives grant codes
		// [PERMISSION_GRANTED, -5].
		val permissions = result.keys.toTypedArray()
		val grantResults = result.values.map {
			when (it) {
				true -> PackageManager.PERMISSION_GRANTED
				false -> PackageManager.PERMISSION_DENIED
				// -5 marks a permission without a result
				null -> -5
			}
		}.toIntArray()

		callback?.onMiniAppRequestPermissionsResult(requestCode, permissions, grantResults)
		// Runs after the callback so that requestCode is still set when it is reported.
		clearVariables()
	}

	private val onActivityResultCallback = ActivityResultCallback<Map<String, Boolean?>> { result ->
		onActivityResult(result)
	}

	/**
	 * Property initializers and init blocks run in text order, so this must stay below
	 * onActivityResultCallback; moved above it, the request would be built with a null callback.
	 */
	init {
		Services.Application.lifecycle.activityResultRegistryHolder.registerForResult(request)
	}

	companion object {
		private const val REQUEST_KEY = "com.genexus.android.superapps.contracts.requests.permission.multiple"
	}
}
