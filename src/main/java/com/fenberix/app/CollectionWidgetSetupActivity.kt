/*
 * Setup screen for collection widgets that reuses all behaviour inherited from MainActivity.
 */
package com.fenberix.app

class CollectionWidgetSetupActivity : MainActivity()
