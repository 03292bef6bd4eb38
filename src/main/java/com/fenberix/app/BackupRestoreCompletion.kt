/*
 * ViewModel keeping a restore's running flag and observable Boolean result.
 */
package com.fenberix.app

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class BackupRestoreCompletion : ViewModel() {
    var running = false
    val result = MutableLiveData<Boolean>()
}
