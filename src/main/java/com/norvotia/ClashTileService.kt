package com.norvotia

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.util.Log

class ClashTileService : TileService() {

    private fun isVpnActive(): Boolean {
        return try {
            // Check if VPN service is running
            val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val services = activityManager.getRunningServices(Integer.MAX_VALUE)

            // Check if any service is our ClashServiceSimple
            services.any { service ->
                ClashServiceSimple::class.java.name == service.service.className
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error checking VPN status", e)
            false
        }
    }

    private fun startVpn() {
        try {
            Log.i(TAG, "Starting VPN service from tile")

            // Start the VPN service
            val startIntent = Intent(applicationContext, ClashServiceSimple::class.java).apply {
                action = ClashServiceSimple.ACTION_CONNECT
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                applicationContext.startForegroundService(startIntent)
            } else {
                applicationContext.startService(startIntent)
            }

            Log.i(TAG, "VPN service start command sent")

            // Delay updating the tile state - give VPN time to start
            // Use a Handler to delay the update
            Handler(mainLooper).postDelayed({
                updateTileState()
            }, 1000)

        } catch (e: Exception) {
            Log.e(TAG, "Failed to start VPN", e)
        }
    }

    private fun stopVpn() {
        try {
            Log.i(TAG, "Stopping VPN service from tile")

            // Send STOP action to stop the VPN
            val stopIntent = Intent(applicationContext, ClashServiceSimple::class.java).apply {
                action = ClashServiceSimple.ACTION_DISCONNECT
            }

            // Use startService to deliver the STOP intent to the running service
            applicationContext.startService(stopIntent)

            // Also try to stop explicitly
            applicationContext.stopService(
                Intent(applicationContext, ClashServiceSimple::class.java)
            )

            Log.i(TAG, "VPN service stop command sent")

            // Delay updating the tile state - give VPN time to stop
            Handler(mainLooper).postDelayed({
                updateTileState()
            }, 1000)

        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop VPN", e)
        }
    }

    private fun updateTileState() {
        // qsTile 是 TileService 提供的属性，必须在主线程访问
        val tile = qsTile ?: return

        val isActive = isVpnActive()
        Log.i(TAG, "Updating tile state: ${if (isActive) "active" else "inactive"}")

        tile.state = if (isActive) {
            Tile.STATE_ACTIVE
        } else {
            Tile.STATE_INACTIVE
        }

        // Update label and subtitle
        tile.label = if (isActive) "VPN Connected" else "VPN Disconnected"
        tile.contentDescription = if (isActive) "Tap to disconnect VPN" else ""

        // Update subtitle (API Level 29+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.subtitle = if (isActive) "Active" else "Inactive"
        }

        tile.updateTile()
        Log.i(TAG, "Tile updated successfully")
    }

    override fun onClick() {
        super.onClick()
        Log.i(TAG, "Tile clicked")

        val isActive = isVpnActive()
        Log.i(TAG, "Current VPN state: ${if (isActive) "active" else "inactive"}")

        if (isActive) {
            // VPN is active, stop it
            stopVpn()
        } else {
            // VPN is not active, check if permission is needed
            val prepareIntent = VpnService.prepare(applicationContext)
            if (prepareIntent != null) {
                // Permission not granted - need to open the app to grant permission
                Log.i(TAG, "VPN permission not granted, opening app")
                val intent = Intent(applicationContext, MainActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtra("REQUEST_VPN_PERMISSION", true)
                }
                startActivityAndCollapse(intent)
            } else {
                // Permission already granted, start VPN
                Log.i(TAG, "VPN permission already granted, starting VPN")
                startVpn()
            }
        }

        // Always update the tile state after click
        updateTileState()
    }

    override fun onStartListening() {
        super.onStartListening()
        Log.i(TAG, "Tile listening started")
        updateTileState()
    }

    override fun onStopListening() {
        super.onStopListening()
        Log.i(TAG, "Tile listening stopped")
    }

    companion object {
        private const val TAG = "ClashTileService"
    }
}
