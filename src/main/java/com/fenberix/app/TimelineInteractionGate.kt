/*
 * Records whether the timeline follows playback; starting a scroll turns following off and
 * committing the scroll turns it back on.
 */
package com.fenberix.app

class TimelineInteractionGate {
    var followsPlayback = true
        private set

    fun beginScroll() {
        followsPlayback = false
    }

    fun commitScroll() {
        followsPlayback = true
    }
}
