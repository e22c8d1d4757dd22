package com.ralretor.home

import android.service.notification.NotificationListenerService

/** Empty NotificationListenerService: granting it notification access is what
 *  lets a normal app use MediaSessionManager. */
class MediaListener : NotificationListenerService()
