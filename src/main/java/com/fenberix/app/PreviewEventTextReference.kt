/*
 * Forwards each event to the owner's eventDisplayText and returns its string.
 */
package com.fenberix.app

private class PreviewEventTextReference(owner: MainActivity) :
    Function1<NativeEvent, String> by (owner::eventDisplayText)
