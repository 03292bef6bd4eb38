/*
 * Fakes pan-tilt-zoom control for one demo camera: discovery offers a single "home" preset, moves
 * go to DemoMode.move, and once close has run every other call throws IllegalStateException.
 */
package com.fenberix.app

class DemoCameraPtzDriver(private val camera: String) : CameraPtzDriver {
    private var closed = false

    override fun discover(): CameraPtzState {
        check(!closed && DemoMode.active)
        return CameraPtzState(
            true,
            true,
            listOf(OnvifPtzPreset("home", "Home")),
        )
    }

    override fun move(direction: String) {
        check(!closed)
        DemoMode.move(camera, direction)
    }

    override fun stop() {
        check(!closed)
    }

    override fun preset(token: String) {
        check(!closed)
        // Any preset token other than "home" throws; "home" sends a "reset" move.
        require(token == "home")
        DemoMode.move(camera, "reset")
    }

    override fun close() {
        closed = true
    }
}
