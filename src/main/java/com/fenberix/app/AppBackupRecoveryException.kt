/*
 * IOException that wraps the failure that left backup recovery pending.
 */
package com.fenberix.app

import java.io.IOException

class AppBackupRecoveryException(cause: Throwable) : IOException(
    "Backup recovery required; configuration access is blocked",
    cause
)
