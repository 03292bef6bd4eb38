/*
 * Carries a cover's feature bits and its position, which is null when unknown.
 */
package com.fenberix.app

data class HaCoverState(val features: Int, val position: Int?)
