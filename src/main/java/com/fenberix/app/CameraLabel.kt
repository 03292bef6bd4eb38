/*
 * Holds an alias and a set of categories, both empty by default.
 */
package com.fenberix.app

data class CameraLabel(val alias: String = "", val categories: Set<String> = emptySet())
