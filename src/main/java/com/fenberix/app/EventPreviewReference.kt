/*
 * Forwards each event and image view pair to the owner's loadEventPreview.
 */
package com.fenberix.app

import android.widget.ImageView

private class EventPreviewReference(owner: MainActivity) :
    Function2<NativeEvent, ImageView, Unit> by (owner::loadEventPreview)
