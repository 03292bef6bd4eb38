/*
 * Thrown when redemption is not ready yet; the controller keeps the session and shows a wait
 * message.
 */
package com.fenberix.app

class CloudMaisonSetupAuthorizationPending : Exception()
