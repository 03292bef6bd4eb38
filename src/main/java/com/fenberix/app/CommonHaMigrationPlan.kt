/*
 * Holds a migration result together with a string-to-string map of writes.
 */
package com.fenberix.app

data class CommonHaMigrationPlan(val result: CommonHaMigrationResult, val writes: Map<String, String>)
