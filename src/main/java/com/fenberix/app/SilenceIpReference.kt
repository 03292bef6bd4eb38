/*
 * Forwards each IP camera card to the owner's silenceForIp.
 */
package com.fenberix.app

private class SilenceIpReference(owner: MainActivity) :
    Function1<IpCameraCard, Unit> by (owner::silenceForIp)
