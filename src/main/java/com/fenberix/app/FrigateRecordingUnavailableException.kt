package com.fenberix.app

import java.io.IOException

/** Signals that no recordings exist for the requested period. */
class FrigateRecordingUnavailableException : IOException("No recordings available for this period")
