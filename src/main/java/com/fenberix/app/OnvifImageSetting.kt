/*
 * Holds one ONVIF image setting value together with its min and max.
 */
package com.fenberix.app

data class OnvifImageSetting(val key: String, val value: Double, val min: Double, val max: Double)
