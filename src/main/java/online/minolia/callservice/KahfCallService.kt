package online.minolia.callservice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * The call foreground service: while it runs, an ongoing notification shows the call's label.
 * [KahfCallServiceModule] starts it and waits for [onStarted].
 */
class KahfCallService : Service() {

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val error = try {
      startForeground(intent?.getStringExtra(EXTRA_LABEL).orEmpty())
      null
    } catch (e: RuntimeException) {
      stopSelf()
      "${e.javaClass.simpleName}: ${e.message ?: "the service could not enter the foreground"}"
    }
    onStarted?.invoke(error)
    return START_NOT_STICKY
  }

  private fun startForeground(label: String) {
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
        NotificationChannel(CHANNEL, "Calls", NotificationManager.IMPORTANCE_LOW),
      )
      Notification.Builder(this, CHANNEL)
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(this)
    }
    val notification = builder
      .setSmallIcon(android.R.drawable.sym_call_outgoing)
      .setContentTitle(label)
      .setContentText("Call in progress")
      .setCategory(Notification.CATEGORY_CALL)
      .setOngoing(true)
      .build()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
  }

  override fun onDestroy() {
    stopForeground(STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }

  companion object {
    private const val EXTRA_LABEL = "online.minolia.callservice.LABEL"
    private const val CHANNEL = "kahf-call"
    private const val NOTIFICATION_ID = 4401

    /** Told once the service is in the foreground (null), or why it could not get there. */
    @Volatile
    var onStarted: ((String?) -> Unit)? = null

    /** The intent that starts the service with [label], or stops it. */
    fun intent(context: Context, label: String): Intent =
      Intent(context, KahfCallService::class.java).putExtra(EXTRA_LABEL, label)
  }
}
