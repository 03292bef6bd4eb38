/*
 * Pairs a dashboard document with two counts, added and remaining.
 */
package com.fenberix.app

data class GatewayDocumentImport(
    val document: HaDashboardDocument,
    val added: Int,
    val remaining: Int,
)
