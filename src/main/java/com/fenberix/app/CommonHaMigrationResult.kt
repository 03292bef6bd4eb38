/*
 * Holds a migrated dashboard document and a set of imported strings.
 */
package com.fenberix.app

data class CommonHaMigrationResult(val document: HaDashboardDocument, val imported: Set<String>)
