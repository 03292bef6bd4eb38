/*
 * An IOException with a fixed camera message and no extra fields, so catch sites can tell it apart
 * only by its type.
 */
package com.fenberix.app

import java.io.IOException

class HomeAssistantOperationUnavailableException : IOException("Camera operation unavailable")
