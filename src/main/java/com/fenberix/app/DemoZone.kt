/*
 * Lists two demo zone kinds, Outdoor and Indoor, in that order.
 */
package com.fenberix.app

enum class DemoZone { Outdoor, Indoor }
