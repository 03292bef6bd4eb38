/*
 * Forwards each Scrypted camera view to the owner's silenceForScrypted.
 */
package com.fenberix.app

private class ExpandedScryptedSilenceReference(
    owner: MainActivity,
) : Function1<ScryptedCameraView, Unit> by (owner::silenceForScrypted)
