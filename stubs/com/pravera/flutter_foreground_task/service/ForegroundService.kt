// Stand-in for the Flutter foreground task plugin's service, which is not served: a plain Service
// that, like the real one, creates its task handler when it is created and keeps it in R.
package com.pravera.flutter_foreground_task.service

import android.app.Service
import android.content.Intent
import io.flutter.plugin.common.MethodChannel
import unnamed.TaskHandler

class ForegroundService : Service() {
    override fun onCreate() {
        super.onCreate()
        R = TaskHandler(MethodChannel("flutter_foreground_task/methods"))
    }

    override fun onBind(intent: Intent?) = null

    companion object {
        @JvmField var R: TaskHandler? = null
    }
}
