/*
 * Forwards each Boolean to the IP camera card's setActive.
 */
package com.fenberix.app

private class ResumeIpActiveReference(owner: IpCameraCard) :
    Function1<Boolean, Unit> by (owner::setActive)
