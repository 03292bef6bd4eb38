/*
 * IOException for local media that disappeared; mediaTransferFailureMessage maps it to a message.
 */
package com.fenberix.app

import java.io.IOException

class MediaSourceMissingException : IOException("Local media no longer available")
