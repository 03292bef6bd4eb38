/*
 * Wraps a Boolean callback as an Observer and forwards each value to it. Equality and hash compare
 * the wrapped function, so two wrappers of the same function are equal.
 */
package com.fenberix.app

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class GoogleDriveBackupObserver(
    private val function: (Boolean) -> Unit,
) : Observer<Boolean>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> =
        function

    override fun onChanged(value: Boolean) {
        function(value)
    }

    override fun equals(other: Any?): Boolean = other is Observer<*> && other is FunctionAdapter &&
        functionDelegate == other.functionDelegate

    override fun hashCode(): Int = functionDelegate.hashCode()
}
