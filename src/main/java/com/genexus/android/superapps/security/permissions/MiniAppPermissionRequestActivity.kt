/*
 * Takes permission names plus a mini app id and version from its intent, marks those already
 * granted to that mini app, then prompts for the rest one at a time in a Compose dialog. Results
 * live in a mutable map keyed by permission name. A single iterator over that map supplies the
 * next unresolved entry, and currentPermission, being observable state, makes the prompt
 * recompose. An answer is written for every OS value of that permission's group found in the map,
 * so one answer can settle several entries. The activity finishes OK when nothing is left to ask,
 * and cancelled on dismissal, back press or an unknown permission; either way it returns names and
 * codes as parallel arrays.
 */
package com.genexus.android.superapps.security.permissions

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.common.ActivityApi34Helper
import com.genexus.android.core.permissions.Permissions
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.superapps.security.permissions.contracts.MiniAppContracts.RequestPermission.Companion.EXTRAS_PERMISSIONS_MINIAPP_ID
import com.genexus.android.superapps.security.permissions.contracts.MiniAppContracts.RequestPermission.Companion.EXTRAS_PERMISSIONS_MINIAPP_VERSION
import com.genexus.android.superapps.security.permissions.contracts.MiniAppContracts.RequestPermission.Companion.EXTRA_PERMISSIONS
import com.genexus.android.superapps.security.permissions.contracts.MiniAppContracts.RequestPermission.Companion.EXTRA_PERMISSION_GRANT_RESULTS

class MiniAppPermissionRequestActivity : ComponentActivity() {
	private lateinit var permissions: MutableMap<String, Int>
	private lateinit var iterator: Iterator<Map.Entry<String, Int>>
	private lateinit var miniAppName: String
	private val currentPermission = mutableStateOf("")

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		val extras = intent.extras
		if (extras == null) {
			finish()
			return
		}

		val permissions = extras.getStringArray(EXTRA_PERMISSIONS)?.toList()
		val miniAppId = extras.getString(EXTRAS_PERMISSIONS_MINIAPP_ID)
		val miniAppVersion = extras.getInt(EXTRAS_PERMISSIONS_MINIAPP_VERSION, -1)
		// These early exits call the framework finish, because the custom finish reads
		// permissions, which is not initialized yet; the caller then gets RESULT_CANCELED with no
		// data.
		if (permissions.isNullOrEmpty() || miniAppId.isNullOrEmpty() || miniAppVersion == -1) {
			finish()
			return
		}

		val miniApp = MiniApp(miniAppId, miniAppVersion)
		miniAppName = miniApp.name

		// -5 marks a permission that was not checked yet
		val checks = IntArray(permissions.size) { -5 }
		// Only grants are recorded here; a permission that is not granted keeps -5 and will be
		// asked.
		permissions.forEachIndexed { index, permission ->
			Services.SuperApps.permissions.let {
				if (it.check(miniApp, permission)) {
					checks[index] = PackageManager.PERMISSION_GRANTED
				}
			}
		}

		// The map keeps the order of the list; with duplicate names, the last check wins and only
		// one prompt is shown for that name.
		this.permissions = permissions.zip(checks.toList()).toMap().toMutableMap()
		// Created once and reused across answers; writing values to existing keys does not change
		// the map's structure, so the iterator stays valid.
		iterator = this.permissions.iterator()

		// When everything is already granted, the activity finishes before any UI or back handler
		// is set up.
		if (allGranted()) return finishOk()
		currentPermission.value = getNext() ?: return finishOk()

		onBackPressedDispatcher.addCallback(this, backPressedCallback)

		setContent {
			MaterialTheme {
				RequestMiniAppPermissionScreen(
					permission = this.currentPermission.value,
					miniAppName = miniAppName,
					onDialogDismissed = {
						finishCancel()
					},
					onAllowClicked = {
						setPermissionResult(it, PackageManager.PERMISSION_GRANTED)
					},
					onDenyClicked = {
						setPermissionResult(it, PackageManager.PERMISSION_DENIED)
					}
				)
			}
		}
	}

	override fun onDestroy() {
		super.onDestroy()
		backPressedCallback.remove()
	}

	private val backPressedCallback = object : OnBackPressedCallback(true) {
		override fun handleOnBackPressed() {
			finishCancel()
		}
	}

	private fun allGranted() = permissions.values.all { it == PackageManager.PERMISSION_GRANTED }

	private fun getNext(): String? {
		if (!iterator.hasNext()) return null

		var next = iterator.next()
		// Skips entries already settled, either by the initial check or by an earlier answer for
		// the same group; for example, if group answer marks both LOCATION values, the second one
		// is passed over here.
		while (next.value == PackageManager.PERMISSION_GRANTED || next.value == PackageManager.PERMISSION_DENIED) {
			if (!iterator.hasNext()) return null
			next = iterator.next()
		}

		return next.key
	}

	private fun setPermissionResult(permissionOSValue: String, result: Int) {
		// An OS value with no known permission cancels the whole request.
		val permission = Permissions.forOSValue(permissionOSValue) ?: return finishCancel()

		val osValues = permission.osValues
		osValues.forEach {
			if (permissions.contains(it)) {
				permissions[it] = result
			}
		}

		// Advances the shared iterator; when no unresolved entry remains, the activity finishes OK
		// with the collected results.
		currentPermission.value = getNext() ?: return finishOk()
	}

	private fun finishOk() {
		finish(RESULT_OK)
	}

	private fun finishCancel() {
		finish(RESULT_CANCELED)
	}

	/**
	 * Entries never answered, such as after a cancel, are returned with their -5 marker.
	 */
	private fun finish(resultCode: Int) {
		val resultIntent = Intent()
		resultIntent.putExtra(
			EXTRA_PERMISSIONS,
			permissions.keys.toTypedArray()
		)
		resultIntent.putExtra(
			EXTRA_PERMISSION_GRANT_RESULTS,
			permissions.values.toIntArray()
		)

		setResult(resultCode, resultIntent)
		finish()
		ActivityApi34Helper.overrideCloseActivityTransition(this, 0, 0)
	}
}
