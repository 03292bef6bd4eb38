/*
 * Declares the demo video screen, taking all behavior from FrigateVideoActivity.
 */
package com.fenberix.app

class DemoVideoActivity : FrigateVideoActivity()
