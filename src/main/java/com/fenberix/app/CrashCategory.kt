/*
 * Coarse classes a crash falls into, stored by name in CrashTrace.
 */
package com.fenberix.app

enum class CrashCategory { Memory, Runtime, Other }
