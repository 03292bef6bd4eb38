package com.fenberix.app

import java.io.IOException

/** Thrown when Shinobi refuses access; [status] is the refusal status. */
internal class ShinobiAccessException(val status: Int) :
    IOException("Shinobi access refused ($status)")
