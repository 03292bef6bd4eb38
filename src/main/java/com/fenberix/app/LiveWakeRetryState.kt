/*
 * Bounded retry budget for live playback: resume() enables and resets attempts, request() marks a
 * retry pending, takeAttempt() spends one of limit attempts, and decoded() or routeChanged()
 * refill the budget. suspend() pauses, while block() and close() are permanent since nothing
 * clears them.
 */
package com.fenberix.app

internal class LiveWakeRetryState(private val limit: Int = 3) {
  init {
    require(limit > 0)
  }

  var enabled = false
    private set

  var attempts = 0
    private set

  var waiting = false
    private set

  private var started = false
  private var blocked = false
  private var closed = false

  fun resume(): Boolean {
    if (closed || blocked || enabled) return false
    enabled = true
    attempts = 0
    // The first resume returns false; every later successful resume returns true.
    val routeChanged = started && !blocked
    started = true
    return routeChanged
  }

  // Marks a retry as pending without resetting the attempt budget.
  fun request(): Boolean {
    if (!enabled || closed || blocked) return false
    waiting = true
    return true
  }

  fun routeChanged(): Boolean {
    if (!enabled || closed || blocked) return false
    attempts = 0
    // Refills the budget, then marks a retry pending.
    return request()
  }

  // Only decoded frames in the current active session prove recovery.
  fun decoded() {
    if (!enabled || closed || blocked) return
    attempts = 0
    waiting = false
  }

  fun canRetry(): Boolean =
    enabled && !closed && !blocked && attempts < limit

  fun takeAttempt(): Boolean {
    // Example with limit 3: three request/takeAttempt pairs succeed, the fourth takeAttempt
    // returns false until decoded() or routeChanged() resets attempts.
    if (!enabled || closed || blocked || !waiting || attempts >= limit) {
      return false
    }
    attempts += 1
    waiting = false
    return true
  }

  fun suspend() {
    enabled = false
    waiting = false
  }

  fun block() {
    blocked = true
    suspend()
  }

  fun close() {
    suspend()
    closed = true
  }
}
