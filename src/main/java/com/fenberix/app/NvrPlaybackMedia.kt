package com.fenberix.app

/** Recorded media and images for playback. */
interface NvrPlaybackMedia : NvrRecordedMedia, NvrImages
