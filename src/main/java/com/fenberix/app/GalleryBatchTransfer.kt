package com.fenberix.app

import android.content.Context

internal fun batchAccess(c: Context, row: GalleryEvent, key: String, allowed: () -> Boolean) =
  runCatching {
    allowed() && CameraWidgetSources.allowed(c, key) && row.source == eventReviewSourceKey(key) &&
      PremiumRuntime.history(c, row.event.startTime!!.times(1000).toLong(), false)
  }.getOrDefault(false)
