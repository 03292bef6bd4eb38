/*
 * Reuses MainActivity as a separate component for widget setup taps.
 */
package com.fenberix.app

class CameraWidgetSetupActivity : MainActivity()
