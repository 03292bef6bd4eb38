/*
 * Shows a lazily loaded drawable on an image view, animating it only while the view is attached,
 * shown and on screen and the activity is resumed. Attaching registers a lifecycle observer, a
 * pre-draw listener and a CameraViewportGate, given sync and pause callbacks. `sync` makes at most
 * one load request per attachment and starts or pauses animation. Every detach and close bumps
 * `generation`, so late results for an older attachment are disposed, not shown. The view's tag
 * records which binding owns it.
 */
package com.fenberix.app

import android.graphics.Rect
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.lang.ref.WeakReference
import pl.droidsonroids.gif.GifDrawable

/** Binds a lazily loaded, possibly animated preview drawable to an image view while it is visible. */
internal class EventPreviewBinding(
    private val activity: AppCompatActivity,
    private val target: ImageView,
    private val fallback: Drawable? = null,
    private val valid: () -> Boolean,
    private val load: (deliver: (Drawable?) -> Unit) -> Unit,
) : AutoCloseable, DefaultLifecycleObserver, View.OnAttachStateChangeListener {
    private var owned: Drawable? = null
    private var generation = 0
    /**
     * Limits each attachment to one load call, so a failed or null result is not retried until the
     * view reattaches.
     */
    private var attempted = false
    private var attached = false
    private var closed = false
    private val bounds = Rect()
    private var gate: CameraViewportGate? = null
    private var tree: ViewTreeObserver? = null
    private val draw = ViewTreeObserver.OnPreDrawListener {
        sync()
        true
    }

    init {
        // Must run on the main thread. An earlier binding on the same view is closed first, so
        // only one binding owns its drawable.
        check(Looper.myLooper() == Looper.getMainLooper())
        (target.getTag(R.id.event_preview_binding) as? EventPreviewBinding)?.close()
        target.setTag(R.id.event_preview_binding, this)
        fallback?.let(target::setImageDrawable)
        target.addOnAttachStateChangeListener(this)
        when {
            activity.isDestroyed -> close()
            target.isAttachedToWindow -> attach()
        }
    }

    private fun visible(): Boolean = attached && !closed && !activity.isDestroyed &&
        activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && valid() &&
        target.isAttachedToWindow && target.isShown &&
        target.windowVisibility == View.VISIBLE &&
        target.getGlobalVisibleRect(bounds) && !bounds.isEmpty

    private fun attach() {
        if (closed || attached) return
        if (activity.isDestroyed) {
            close()
            return
        }
        attached = true
        attempted = false
        activity.lifecycle.addObserver(this)
        // `addObserver` can dispatch lifecycle callbacks synchronously, so the state is checked
        // again before the other listeners are registered.
        if (closed || !attached) return
        tree = target.viewTreeObserver.also { it.addOnPreDrawListener(draw) }
        gate = CameraViewportGate(target, { sync() }, { pause() }).also { it.start() }
    }

    private fun sync() {
        if (!visible()) {
            pause()
            return
        }
        owned?.let { drawable ->
            (drawable as? Animatable)?.let { if (!it.isRunning) it.start() }
            return
        }
        if (attempted) return
        attempted = true
        val requestGeneration = generation
        val weak = WeakReference(this)
        try {
            // A load that throws is handled like a null result.
            load { result -> deliver(weak, requestGeneration, result) }
        } catch (_: Exception) {
            deliver(weak, requestGeneration, null)
        }
    }

    /**
     * Returns a check a loader can run later. It is true only while this binding is alive, still
     * attached, in the same generation, still owns the view tag and `valid` passes.
     */
    fun captureRequestScope(): () -> Boolean {
        val requestGeneration = generation
        val weak = WeakReference(this)
        return {
            weak.get()?.let { binding ->
                !binding.closed && binding.attached &&
                    binding.generation == requestGeneration &&
                    binding.target.getTag(R.id.event_preview_binding) === binding &&
                    binding.valid()
            } == true
        }
    }

    private fun accept(requestGeneration: Int, result: Drawable?) {
        // Stale results are disposed. A null result leaves the fallback image in place.
        if (closed || !attached || generation != requestGeneration || !valid()) {
            dispose(result)
            return
        }
        val drawable = result ?: return
        owned = drawable
        target.setImageDrawable(drawable)
        sync()
    }

    private fun pause() {
        (owned as? Animatable)?.let { if (it.isRunning) it.stop() }
    }

    private fun release() {
        val drawable = owned
        owned = null
        // The image is reset only if the view still shows this drawable, so a drawable set
        // elsewhere is not replaced.
        if (drawable != null && target.drawable === drawable) {
            fallback?.let(target::setImageDrawable) ?: target.setImageDrawable(null)
        }
        dispose(drawable)
    }

    private fun detach() {
        if (!attached) return
        attached = false
        // Incrementing here invalidates pending deliveries and earlier request scopes.
        generation++
        activity.lifecycle.removeObserver(this)
        gate?.close()
        gate = null
        // The observer captured at attach may no longer be alive, and removing a listener from a
        // dead observer throws.
        tree?.takeIf { it.isAlive }?.removeOnPreDrawListener(draw)
        tree = null
        release()
    }

    override fun onViewAttachedToWindow(view: View) = attach()

    override fun onViewDetachedFromWindow(view: View) = detach()

    override fun onResume(owner: LifecycleOwner) = sync()
    override fun onPause(owner: LifecycleOwner) = pause()
    override fun onStop(owner: LifecycleOwner) = pause()
    override fun onDestroy(owner: LifecycleOwner) {
        close()
    }

    override fun close() {
        if (closed) return
        closed = true
        // The counter is also bumped here so pending requests are invalidated even when the
        // binding was never attached and `detach` returns early.
        generation++
        detach()
        target.removeOnAttachStateChangeListener(this)
        if (target.getTag(R.id.event_preview_binding) === this)
            target.setTag(R.id.event_preview_binding, null)
    }

    private companion object {
        val main = Handler(Looper.getMainLooper())

        fun dispose(drawable: Drawable?) {
            (drawable as? Animatable)?.stop()
            if (drawable is GifDrawable && !drawable.isRecycled) drawable.recycle()
        }

        fun deliver(
            weak: WeakReference<EventPreviewBinding>,
            requestGeneration: Int,
            result: Drawable?,
        ) {
            (result as? Animatable)?.stop()
            if (Looper.myLooper() == Looper.getMainLooper()) {
                weak.get()?.accept(requestGeneration, result) ?: dispose(result)
            } else {
                main.post { weak.get()?.accept(requestGeneration, result) ?: dispose(result) }
            }
        }
    }
}
