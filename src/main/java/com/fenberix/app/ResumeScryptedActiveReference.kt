/*
 * Forwards each Boolean to the Scrypted camera view's setActive.
 */
package com.fenberix.app

private class ResumeScryptedActiveReference(owner: ScryptedCameraView) :
    Function1<Boolean, Unit> by (owner::setActive)
