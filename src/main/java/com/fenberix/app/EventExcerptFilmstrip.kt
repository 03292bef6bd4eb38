/*
 * Builds an eight-frame thumbnail strip for the range bar by driving a muted, low-resolution
 * ExoPlayer through a PlayerView inserted behind the host's other children. Construction starts
 * the loop: prepare, wait for the first rendered frame, pause, wait two animation frames, copy the
 * TextureView into a 128x72 bitmap, store it in the next slot and push a snapshot to the bar, then
 * seek to the next sample point. A four-second watchdog, rearmed on every seek, releases the
 * decoder if a frame never arrives, and errors, detaching, a false allowed() or a full strip do
 * the same. close recycles the bitmaps.
 */
package com.fenberix.app

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.TextureView
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.io.Closeable

// Decode a scrubbing preview only while this exact player is active. Disable both
// audio and subtitle tracks: the filmstrip is muted and purely visual.
class EventExcerptFilmstrip(
  private val host: FrameLayout,
  private val bar: EventExcerptRangeBar,
  private val media: MediaItem,
  private val durationMs: Long,
  private val allowed: () -> Boolean,
  create: () -> ExoPlayer
) : Closeable {
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Fixed eight slots, all null at first; the bar gets null for slots not yet captured, and a
   * failed capture leaves its slot null but still advances index.
   */
  private val frames = ArrayList<Bitmap?>(8).apply { repeat(8) { add(null) } }
  private var index = 0
  private var closed = false
  private var decoder: ExoPlayer? = null
  /**
   * Stops a second onRenderedFirstFrame from scheduling another capture while one is still waiting
   * on the animation frames.
   */
  private var capturePending = false
  private val surface = LayoutInflater.from(host.context)
    .inflate(R.layout.tv_live_player, host, false) as PlayerView
  private val timeout = Runnable { releaseDecoder() }

  init {
    surface.useController = false
    surface.importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
    host.addView(surface, 0, FrameLayout.LayoutParams(-1, -1))
    bar.setFrames(frames.toList())
    runCatching {
      val player = create().also { decoder = it }
      surface.player = player
      player.volume = 0f
      player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
        .setMaxVideoSize(320, 180).setForceLowestBitrate(true).build()
      player.addListener(object : Player.Listener {
        override fun onRenderedFirstFrame() {
          if (!current()) return releaseDecoder()
          if (capturePending) return
          player.pause()
          capturePending = true
          // Capture only after two animation frames, so the rendered frame has been painted.
          surface.postOnAnimation { surface.postOnAnimation {
            capturePending = false
            // The identity check catches the case where releaseDecoder already ran while this
            // capture was queued.
            if (!current() || decoder !== player) return@postOnAnimation releaseDecoder()
            val video = surface.videoSurfaceView as? TextureView
            runCatching { video?.takeIf { it.isAvailable }?.getBitmap(128, 72) }.getOrNull()
              ?.let { frames[index] = it; bar.setFrames(frames.toList()) }
            index += 1
            if (index >= frames.size) releaseDecoder() else seekNext(player)
          } }
        }
        override fun onPlayerError(error: PlaybackException) = releaseDecoder()
      })
      player.setMediaItem(media, 0L)
      player.prepare()
      player.playWhenReady = false
      handler.postDelayed(timeout, 4_000L)
    }.onFailure { releaseDecoder() }
  }

  private fun current() = !closed && allowed() && host.isAttachedToWindow

  /** Spread samples across the whole media, not just the selected slice. */
  private fun seekNext(p: ExoPlayer) {
    handler.removeCallbacks(timeout); handler.postDelayed(timeout, 4_000L)
    // Example: durationMs 10_150 gives 10_000 * index / 7, so index 1 seeks to 1_428 ms and index
    // 7 lands 150 ms before the end.
    p.seekTo((maxOf(durationMs - 150L, 0L) * index / (frames.size - 1)).coerceAtLeast(0L))
    p.playWhenReady = false
  }

  private fun releaseDecoder() {
    handler.removeCallbacks(timeout)
    surface.player = null
    decoder?.release()
    decoder = null
    (surface.parent as? ViewGroup)?.removeView(surface)
  }

  override fun close() { if (closed) return; closed = true; releaseDecoder(); bar.setFrames(emptyList()); frames.forEach { it?.recycle() } }
}
