/*
 * An Android Service that refuses binding by returning null from onBind.
 */
package com.platform.devicesync.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

class CallForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
