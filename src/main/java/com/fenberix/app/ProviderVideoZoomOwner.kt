package com.fenberix.app

import androidx.lifecycle.ViewModel

/** User zoom owner for provider playback that outlives screen rotation. */
internal class ProviderVideoZoomOwner : ViewModel() {
    private var identity: String? = null

    var state = DigitalVideoZoomState()
        private set

    fun select(identity: String): DigitalVideoZoomState {
        // The state resets only when switching to another identity. The first selection keeps the
        // existing state.
        if (this.identity != null && this.identity != identity) state = DigitalVideoZoomState()
        this.identity = identity
        return state
    }

}
