package com.fenberix.app

import java.io.IOException

/** Thrown when Shinobi answers a request with "ok": false. */
internal class ShinobiRequestRejectedException : IOException("Shinobi request rejected")
