package com.fenberix.app

import java.io.File

/**
 * Only the extension is checked, case-insensitively, so "CLIP.DAV" matches. The file contents are
 * not read.
 */
internal fun isDahuaDavFile(file: File): Boolean =
    file.extension.equals("dav", ignoreCase = true)
