/*
 * Names the app screens that diagnostics can refer to.
 */
package com.fenberix.app

enum class DiagnosticScreen { Startup, Main, Home, Camera, Events, Settings, Diagnostics, Other }
