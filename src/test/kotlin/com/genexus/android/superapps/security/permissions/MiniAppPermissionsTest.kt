/*
 * Tests how MiniAppPermissionsManager requests, grants, checks and revokes the permissions of a
 * mini app, under Robolectric with Compose. setUp builds a resumed host activity and a mini app
 * shown as "Photos". request() hands permissions to the manager with request code 7 and takes the
 * intent the host started. dialog() runs MiniAppPermissionRequestActivity on that intent while
 * answer() taps its prompts. Each result must then be fed back with receiveResult on the host
 * before the manager invokes callback, which stores what it reported in reported.
 */
package com.genexus.android.superapps.security.permissions

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_CONTACTS
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.genexus.android.core.actions.ActionResult
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.externalapi.ExternalApiFactory
import com.genexus.android.core.externalapi.ExternalApiResult
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.core.superapps.permissions.OnMiniAppRequestPermissionResultCallback
import com.genexus.android.superapps.TestHost
import com.genexus.android.superapps.security.permissions.contracts.MiniAppContracts
import com.genexus.android.superapps.security.permissions.contracts.SinglePermissionRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Pins the screen to 411 by 891 dp, so touches placed by coordinates, such as the backdrop tap at
 * (5, 5), land at a known place.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MiniAppPermissionsTest {
    /**
     * An empty compose rule launches no activity of its own; it finds the Compose content of
     * whichever activity is running, here the one dialog() builds.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var manager: MiniAppPermissionsManager
    private lateinit var host: ComponentActivity
    private lateinit var miniApp: MiniApp
    /**
     * Stays null until the manager reports; it pairs the permissions in their requested order with
     * their grant results, so comparisons depend on order.
     */
    private var reported: Pair<List<String>, List<Int>>? = null
    private val callback = object : OnMiniAppRequestPermissionResultCallback {
        override fun onMiniAppRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
            // Fails the test if the manager reports under any code other than the 7 that request()
            // passes.
            assertEquals(7, requestCode)
            reported = permissions.toList() to grantResults.toList()
            return true
        }
    }

    @Before
    fun setUp() {
        // Must run before the next line, which reads the permissions service from
        // Services.SuperApps; a service of another class would fail the cast.
        TestHost.start()
        manager = Services.SuperApps.permissions as MiniAppPermissionsManager
        // setup() drives the host through create, start and resume; request() expects the request
        // activity to be started from this host.
        host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The display name "Photos" is what the prompts show, as answer() expects "Allow Photos to
        // ...".
        miniApp = MiniApp("photos", 1).apply { name = "Photos" }
        miniApp.preferences.saveName()
    }

    private fun request(vararg permissions: String): Intent? {
        manager.request(miniApp, arrayOf(*permissions), 7, callback)
        // Robolectric removes the started intent from its queue, so each call sees only what this
        // request started; null means the manager answered without starting an activity.
        return shadowOf(host).nextStartedActivityForResult?.intent
    }

    private fun answer(description: String, button: String) {
        // Checks that the prompt exists before clicking, so a missing or reworded prompt fails
        // here rather than at the button.
        compose.onNodeWithText("Allow Photos to $description?").assertExists()
        compose.onNodeWithText(button).performClick()
    }

    // Runs the request activity on the intent and gives back its result
    private fun dialog(intent: Intent, steps: (ComponentActivity) -> Unit): Pair<Int, Intent?> {
        val controller = Robolectric.buildActivity(MiniAppPermissionRequestActivity::class.java, intent).setup()
        steps(controller.get())
        // Only a finishing activity has delivered its result, so every answer, back press or
        // dismissal must end the activity.
        assertTrue(controller.get().isFinishing)
        val result = shadowOf(controller.get()).run { resultCode to resultIntent }
        // Destroys the activity, so consecutive dialog() calls in one test do not leave a finished
        // activity behind.
        controller.destroy()
        return result
    }

    @Test
    fun requestAsksOncePerPermissionGroupAndStoresTheAnswers() {
        // Three permissions give two prompts: both location permissions share the location prompt,
        // and CAMERA has its own.
        val intent = request(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, CAMERA)!!
        val (resultCode, data) = dialog(intent) {
            answer("access this device's location", "Allow")
            answer("take pictures and record video", "Deny")
        }
        assertEquals(RESULT_OK, resultCode)
        // The result reaches the manager only through the host, which then invokes callback.
        shadowOf(host).receiveResult(intent, resultCode, data)

        // The one Allow on the location prompt yields PERMISSION_GRANTED for both location
        // permissions, and Deny yields PERMISSION_DENIED for CAMERA.
        val expected = listOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, CAMERA) to listOf(PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_DENIED)
        assertEquals(expected, reported)
        // ACCESS_BACKGROUND_LOCATION was never requested, yet it is expected to pass, because the
        // stored grant covers the whole location group.
        assertTrue(manager.check(miniApp, ACCESS_BACKGROUND_LOCATION))
        assertFalse(manager.check(miniApp, CAMERA))
    }

    @Test
    fun backCancelsAndUnansweredPermissionsComeBackDenied() {
        // Because CAMERA is already granted, no prompt is expected for it: the first prompt
        // answered is the one for audio.
        manager.grant(miniApp, CAMERA)
        val intent = request(CAMERA, RECORD_AUDIO, READ_CONTACTS)!!
        val (resultCode, data) = dialog(intent) {
            answer("record audio", "Allow")
            compose.onNodeWithText("Allow Photos to access your contacts?").assertExists()
            // Going back while the contacts prompt is open cancels the request with that prompt
            // still unanswered.
            it.onBackPressedDispatcher.onBackPressed()
        }
        assertEquals(RESULT_CANCELED, resultCode)
        shadowOf(host).receiveResult(intent, resultCode, data)

        // CAMERA keeps its earlier grant, RECORD_AUDIO was allowed before going back, and
        // READ_CONTACTS, left unanswered, comes back denied.
        val expected = listOf(CAMERA, RECORD_AUDIO, READ_CONTACTS) to listOf(PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_DENIED)
        assertEquals(expected, reported)
        assertTrue(manager.check(miniApp, RECORD_AUDIO))
        assertFalse(manager.check(miniApp, READ_CONTACTS))
    }

    @Test
    fun alreadyGrantedPermissionsAnswerAtOnceWithoutTheDialog() {
        manager.grant(miniApp, arrayOf(CAMERA, RECORD_AUDIO))
        assertNull(request(CAMERA, RECORD_AUDIO))
        // The report for already granted permissions is expected only after the main looper runs
        // its pending tasks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(CAMERA, RECORD_AUDIO) to listOf(PERMISSION_GRANTED, PERMISSION_GRANTED), reported)

        val contract = MiniAppContracts.RequestPermission()
        // A non-null synchronous result makes a launcher answer at once without starting an
        // activity; null means the dialog is needed, as for READ_CONTACTS.
        assertEquals(true, contract.getSynchronousResult(host, SinglePermissionRequest(miniApp, CAMERA))?.value)
        assertNull(contract.getSynchronousResult(host, SinglePermissionRequest(miniApp, READ_CONTACTS)))
    }

    @Test
    fun singlePermissionContractRoundTrip() {
        val contract = MiniAppContracts.RequestPermission()
        // The contract builds the intent directly, without the manager, and the same intent is
        // reused for three separate dialogs.
        val camera = contract.createIntent(host, SinglePermissionRequest(miniApp, CAMERA))
        val allowed = dialog(camera) { answer("take pictures and record video", "Allow") }
        assertTrue(contract.parseResult(allowed.first, allowed.second))
        val denied = dialog(camera) { answer("take pictures and record video", "Deny") }
        assertFalse(contract.parseResult(denied.first, denied.second))
        // A tap on the backdrop beside the dialog dismisses it
        val dismissed = dialog(camera) { compose.onRoot().performTouchInput { click(Offset(5f, 5f)) } }
        assertEquals(RESULT_CANCELED, dismissed.first)

        // An unmapped permission shows its raw name and cancels when answered
        val sms = contract.createIntent(host, SinglePermissionRequest(miniApp, "android.permission.READ_SMS"))
        val unmapped = dialog(sms) { answer("android.permission.READ_SMS", "Allow") }
        assertEquals(RESULT_CANCELED, unmapped.first)
        assertFalse(contract.parseResult(unmapped.first, unmapped.second))
    }

    @Test
    fun checkGrantAndRevokeCoverThePermissionGroup() {
        // An empty array passes, since no permission is missing.
        assertTrue(manager.check(miniApp, emptyArray()))
        assertFalse(manager.check(miniApp, READ_CONTACTS))
        manager.grant(miniApp, WRITE_CONTACTS)
        // Granting WRITE_CONTACTS alone is expected to cover READ_CONTACTS too, because both
        // belong to the contacts group.
        assertTrue(manager.check(miniApp, arrayOf(READ_CONTACTS, WRITE_CONTACTS)))
        manager.revoke(miniApp, READ_CONTACTS)
        // Revoking READ_CONTACTS removes the group, so WRITE_CONTACTS fails as well.
        assertFalse(manager.check(miniApp, WRITE_CONTACTS))

        manager.grant(miniApp, "android.permission.READ_SMS")
        // A grant of an unmapped permission is not kept.
        assertFalse(manager.check(miniApp, "android.permission.READ_SMS"))
        // A result for code 9, which no request in this test used, is not handled and grants
        // nothing, so CAMERA stays unchecked.
        assertFalse(manager.onMiniAppRequestPermissionsResult(9, arrayOf(CAMERA), intArrayOf(PERMISSION_GRANTED)))
        assertFalse(manager.check(miniApp, CAMERA))
    }

    @Test
    fun miniAppsApiChecksGrantsRevokesAndRequests() {
        // Fails with a NullPointerException if no API is registered under this name.
        val api = ExternalApiFactory.createInstance("GeneXusSuperApps.MiniApps")!!
        var resumed: ExternalApiResult? = null
        // Captures the result the API delivers later, after it has waited for the dialog.
        api.onResume = { resumed = it }
        api.execute("GrantPermission", listOf(miniApp, CAMERA))
        assertEquals(true, api.execute("CheckPermission", listOf(miniApp, CAMERA)).returnValue)
        api.execute("RevokePermission", listOf(miniApp, CAMERA))
        assertEquals(false, api.execute("CheckPermission", listOf(miniApp, CAMERA)).returnValue)

        // SUCCESS_WAIT means the answer is not in this result; it arrives through onResume after
        // the dialog.
        assertEquals(ActionResult.SUCCESS_WAIT, api.execute("RequestPermission", listOf(miniApp, CAMERA)).actionResult)
        val intent = shadowOf(host).nextStartedActivityForResult.intent
        val (resultCode, data) = dialog(intent) { answer("take pictures and record video", "Allow") }
        shadowOf(host).receiveResult(intent, resultCode, data)
        // The Allow answer becomes the returnValue true delivered to onResume.
        assertEquals(true, resumed?.returnValue)
    }
}
