package com.fenberix.app

import java.io.IOException

/** Thrown when the release host refuses the update check (401, 403 or 404). */
class UpdateAccessDenied : IOException("Update access denied")
