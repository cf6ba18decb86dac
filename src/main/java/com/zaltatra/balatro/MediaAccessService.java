package com.zaltatra.balatro;

import android.service.notification.NotificationListenerService;

/** Opt-in listener required by Android before its media-session list is available. */
public final class MediaAccessService extends NotificationListenerService {}
