package com.fenberix.app

fun CloudMaisonConnection.sameCloudMaisonAccess(other: CloudMaisonConnection): Boolean {
    return id == other.id &&
        provider == other.provider &&
        accessToken == other.accessToken &&
        refreshToken == other.refreshToken &&
        brokerCapability == other.brokerCapability
}

fun rotateCloudMaisonAccess(
    current: List<CloudMaisonConnection>,
    expected: CloudMaisonConnection,
    credentials: CloudMaisonCredentials,
): List<CloudMaisonConnection>? {
    val matches = current.withIndex().filter { (_, connection) -> connection.id == expected.id }
    val (index, connection) = matches.singleOrNull() ?: return null
    if (!connection.sameCloudMaisonAccess(expected)) {
        return null
    }
    return current.toMutableList().apply {
        this[index] = connection.rotate(
            credentials.accessToken,
            credentials.refreshToken,
            credentials.brokerCapability,
            credentials.expiresAt,
        )
    }
}
