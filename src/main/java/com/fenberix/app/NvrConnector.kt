package com.fenberix.app

/**
 * Establishes an authenticated NVR session and loads the dashboard.
 */
interface NvrConnector {
    /**
     * The result carries the NativeLogin whose token the other calls take.
     */
    fun login(username: String, password: String, callback: (Result<NativeLogin>) -> Unit)
    fun loadDashboard(token: String, callback: (Result<DashboardData>) -> Unit)
    /** Defaults to a plain [loadDashboard]. */
    fun loadLiveDashboard(token: String, callback: (Result<DashboardData>) -> Unit) =
        loadDashboard(token, callback)
    /**
     * The version is reported as a plain string.
     */
    fun loadNvrVersion(token: String, callback: (Result<String>) -> Unit)
}
