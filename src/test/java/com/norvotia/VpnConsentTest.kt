/*
 * Exercises VPN consent and control through three ways in: MainActivity launched with
 * REQUEST_VPN_PERMISSION, ClashModuleSimple's VPN calls from JavaScript, and ClashTileService.
 * ShadowVpnService.setPrepareResult picks the case. A consent intent means consent is missing and
 * a dialog is due, and null means consent is held. Outcomes are read from the activities and
 * services the shadows record as started or stopped.
 */
package com.norvotia

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.service.quicksettings.Tile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** VPN consent from the tile and from JS, the VPN calls of ClashModule, and the tile. */
@RunWith(AppTestRunner::class)
class VpnConsentTest {
    /**
     * The intent that prepare returns while consent is missing; started activities are matched by
     * its action.
     */
    private val consent = Intent("android.net.vpn.CONSENT")

    private fun fromTile() = Intent(app(), MainActivity::class.java).putExtra("REQUEST_VPN_PERMISSION", true)

    /**
     * Makes ActivityManager list ClashServiceSimple as running, which flips isVpnActive and the
     * tile.
     */
    private fun setServiceRunning() {
        val info = ActivityManager.RunningServiceInfo().apply {
            service = ComponentName(app(), ClashServiceSimple::class.java)
        }
        shadowOf(app().getSystemService(ActivityManager::class.java)).setServices(listOf(info))
    }

    /**
     * Pops the next recorded started service, or null if there is none.
     */
    private fun nextServiceAction(): String? = shadowOf(app()).nextStartedService?.action

    @Test
    fun tileRequestShowsConsentThenStartsTheService() {
        ShadowVpnService.setPrepareResult(consent)
        val activity = Robolectric.buildActivity(MainActivity::class.java, fromTile()).setup().get()
        val dialog = shadowOf(activity).nextStartedActivityForResult
        assertEquals(consent.action, dialog.intent.action)
        // The activity stays open while the dialog is pending.
        assertFalse(activity.isFinishing)

        // A granted dialog starts the service with the connect action and only then finishes the
        // activity.
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, null)
        assertEquals(ClashServiceSimple.ACTION_CONNECT, shadowOf(activity).nextStartedService.action)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tileRequestWithConsentHeldStartsAtOnceAlsoThroughOnNewIntent() {
        ShadowVpnService.setPrepareResult(null)
        val launched = Robolectric.buildActivity(MainActivity::class.java, fromTile()).setup().get()
        assertEquals(ClashServiceSimple.ACTION_CONNECT, shadowOf(launched).nextStartedService.action)
        assertTrue(launched.isFinishing)

        // An activity that is already running receives the tile's intent through onNewIntent and
        // handles it the same way.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.newIntent(fromTile())
        assertEquals(ClashServiceSimple.ACTION_CONNECT, shadowOf(controller.get()).nextStartedService.action)
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun jsConsentIsSettledByTheDialog() {
        ShadowVpnService.setPrepareResult(consent)
        val context = reactContext()
        val module: ClashModuleSimple = module("ClashModule", context)
        // A non-null prepare result means no consent, so the check resolves false without asking.
        assertEquals(false, module.call { checkVpnPermission(it) }.value)

        // No MainActivity: the dialog is started directly and consent is not given yet.
        assertEquals(false, module.call { requestVpnPermission(it) }.value)
        assertEquals(consent.action, shadowOf(app()).nextStartedActivity.action)

        // A denied request from the tile does not carry over to the app's own request.
        val activity = Robolectric.buildActivity(MainActivity::class.java, fromTile()).setup().get()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // onHostResume makes this activity current for the React context, so the next request runs
        // the dialog for a result through it instead of a plain start.
        context.onHostResume(activity)
        // Made directly rather than with call, because it settles only when the dialog result
        // below is delivered.
        val granted = TestPromise().also { module.requestVpnPermission(it) }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertEquals(true, granted.value)
        // A grant from JavaScript only resolves the promise and, unlike the tile path, starts no
        // service.
        assertNull(shadowOf(activity).nextStartedService)

        val denied = TestPromise().also { module.requestVpnPermission(it) }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("VPN_PERMISSION_ERROR" to "user_denied", denied.code to denied.message)
        // Unlike a tile request, a JavaScript request leaves the activity running after a denial.
        assertFalse(activity.isFinishing)

        ShadowVpnService.setPrepareResult(null)
        // With consent held, both calls resolve true at once and show no dialog.
        assertEquals(true, module.call { checkVpnPermission(it) }.value)
        assertEquals(true, module.call { requestVpnPermission(it) }.value)
    }

    @Test
    fun jsStartsStopsAndQueriesTheVpn() {
        val module: ClashModuleSimple = module("ClashModule")
        // Without consent and MainActivity the dialog is started directly and the VPN is not started yet.
        ShadowVpnService.setPrepareResult(consent)
        // Resolves false rather than rejecting while consent must first be asked.
        assertEquals(false, module.call { startVpn(it) }.value)
        assertEquals(consent.action, shadowOf(app()).nextStartedActivity.action)
        ShadowVpnService.setPrepareResult(null)
        assertEquals(true, module.call { startVpn(it) }.value)
        assertEquals(ClashServiceSimple.ACTION_CONNECT, nextServiceAction())
        assertEquals(true, module.call { stopVpn(it) }.value)
        assertEquals(ClashServiceSimple.ACTION_DISCONNECT, nextServiceAction())

        // isVpnActive follows whether the service is running, not whether a start was sent, so
        // after the connect above it is still false.
        assertEquals(false, module.call { isVpnActive(it) }.value)
        setServiceRunning()
        assertEquals(true, module.call { isVpnActive(it) }.value)
    }

    @Test
    fun tileShowsWhetherTheServiceRuns() {
        val tile = Robolectric.buildService(ClashTileService::class.java).create().get()
        // Each onStartListening rereads the running state, so it is called again after the state
        // changes.
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE to "VPN Disconnected", tile.qsTile.state to tile.qsTile.label)
        assertEquals("Inactive", tile.qsTile.subtitle)

        setServiceRunning()
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE to "VPN Connected", tile.qsTile.state to tile.qsTile.label)
        assertEquals("Active", tile.qsTile.subtitle)
    }

    @Test
    fun tileClickStartsAsksOrStops() {
        ShadowVpnService.setPrepareResult(null)
        val tile = Robolectric.buildService(ClashTileService::class.java).create().get()
        tile.onClick()
        assertEquals(ClashServiceSimple.ACTION_CONNECT, nextServiceAction())

        ShadowVpnService.setPrepareResult(consent)
        // Without consent the tile does not start the service; it opens MainActivity flagged to
        // ask for consent.
        tile.onClick()
        val opened = shadowOf(app()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertTrue(opened.getBooleanExtra("REQUEST_VPN_PERMISSION", false))

        setServiceRunning()
        // With the service running, a click sends disconnect and also stops the service.
        tile.onClick()
        assertEquals(ClashServiceSimple.ACTION_DISCONNECT, nextServiceAction())
        assertEquals(ClashServiceSimple::class.java.name, shadowOf(app()).nextStoppedService.component!!.className)
    }
}
