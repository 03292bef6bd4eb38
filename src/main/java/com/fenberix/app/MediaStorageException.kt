/*
 * IOException raised by requireMediaSpace when free space minus the reserve falls short.
 */
package com.fenberix.app

import java.io.IOException

class MediaStorageException : IOException("Insufficient media storage")
