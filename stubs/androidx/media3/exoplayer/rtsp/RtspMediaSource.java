/*
 * Stand-in for media3's RtspMediaSource (androidx.media3:media3-exoplayer-rtsp), which no registry
 * here serves. It holds only the members the app calls. It is no RTSP client: the source it
 * creates fails to prepare with an RtspPlaybackException, so the app's own RTSP error handling
 * (IpCameraRecovery, OnvifRecovery) runs.
 */
package androidx.media3.exoplayer.rtsp;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import java.io.IOException;

public final class RtspMediaSource extends BaseMediaSource {

  /** Thrown when RTSP playback fails. */
  public static final class RtspPlaybackException extends IOException {
    public RtspPlaybackException(String message) {
      super(message);
    }
  }

  /** Creates {@link RtspMediaSource} instances. */
  public static final class Factory implements MediaSource.Factory {
    public Factory setForceUseRtpTcp(boolean forceUseRtpTcp) {
      return this;
    }

    @Override
    public Factory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider) {
      return this;
    }

    @Override
    public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
      return this;
    }

    @Override
    public int[] getSupportedTypes() {
      return new int[] {C.CONTENT_TYPE_RTSP};
    }

    @Override
    public RtspMediaSource createMediaSource(MediaItem mediaItem) {
      return new RtspMediaSource(mediaItem);
    }
  }

  private final MediaItem mediaItem;

  private RtspMediaSource(MediaItem mediaItem) {
    this.mediaItem = mediaItem;
  }

  @Override
  public MediaItem getMediaItem() {
    return mediaItem;
  }

  @Override
  protected void prepareSourceInternal(TransferListener mediaTransferListener) {}

  @Override
  public void maybeThrowSourceInfoRefreshError() throws IOException {
    throw new RtspPlaybackException("RTSP playback is not available in this build");
  }

  @Override
  public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
    throw new IllegalStateException("RTSP source never prepares");
  }

  @Override
  public void releasePeriod(MediaPeriod mediaPeriod) {}

  @Override
  protected void releaseSourceInternal() {}
}
