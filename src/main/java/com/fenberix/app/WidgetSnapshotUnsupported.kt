/*
 * A message-less IOException subtype, catchable apart from other I/O failures.
 */
package com.fenberix.app

import java.io.IOException

class WidgetSnapshotUnsupported : IOException()
