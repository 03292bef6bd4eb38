/*
 * Metadata for one backup file: id, name, creation time text and byte size.
 */
package com.fenberix.app

data class DriveBackupFile(val id: String, val name: String, val createdTime: String, val size: Long)
