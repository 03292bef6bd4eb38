/*
 * Reads Home Assistant dashboard states through a bridge transport and sends light or switch power
 * commands, rejecting any reply that does not match a strict shape. BridgeHaDashboardClient checks
 * access before and after each transfer and hands the transport a cancel predicate, so closing the
 * client or losing the saved authorization stops work in flight. states() tries the v2 endpoint
 * and falls back to v1, then parseBridgeDashboardStates builds entities and leaves powerable only
 * those listed under haControl. setPower re-reads states to confirm the target before posting, and
 * allows one command at a time. bridgeDashboardStillSaved backs the default authorization check by
 * matching the connection against stored entries.
 */
package com.fenberix.app

import android.content.Context
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Size cap passed to the transport for the states request and checked again against the reply
 * body; 262144 is 256 × 1024.
 */
internal const val BRIDGE_DASHBOARD_LIMIT = 262144

class BridgeHaDashboardClient(
    private val connection: BridgeConnection,
    private val transport: BridgeMediaTransport,
    private val stillAuthorized: () -> Boolean
) : HaDashboardApi {
    /**
     * A second concurrent setPower fails at once with IOException instead of waiting for the first
     * to finish.
     */
    private val commandInFlight = AtomicBoolean(false)

    constructor(context: Context, connection: BridgeConnection) : this(
        connection,
        BridgeRouteSession(context, connection),
        { bridgeDashboardStillSaved(context, connection) }
    )

    /**
     * Volatile so a close() on another thread is seen by the cancel lambdas while a transfer runs.
     */
    @Volatile
    private var closed = false

    /**
     * Being closed takes precedence and yields BridgeCancelled; any failed flag or
     * stored-authorization check yields a 401 access error.
     */
    private fun checkAccess() {
        if (
            closed ||
            !connection.dashboardRead ||
            !connection.dashboardEnabled ||
            !stillAuthorized()
        ) {
            throw if (closed) BridgeCancelled() else ProviderAccessException(401)
        }
    }

    override fun states(): List<HaDashboardEntity> {
        checkAccess()
        val power = transport as? BridgePowerTransport
        // Power-capable bridges expose the v2 endpoint; older ones only answer on v1.
        val (reply, version) = if (power != null) {
            // A 404 from v2, whether returned as a status or thrown as BridgeHttpException, falls
            // back to v1; other failures propagate. The paired number is the version the body must
            // declare.
            try {
                val candidate = transport.get("/v2/ha/states", BRIDGE_DASHBOARD_LIMIT) {
                    closed || !stillAuthorized()
                }
                if (candidate.status == 404) {
                    transport.get("/v1/ha/states", BRIDGE_DASHBOARD_LIMIT) {
                        closed || !stillAuthorized()
                    } to 1
                } else {
                    candidate to 2
                }
            } catch (failure: BridgeHttpException) {
                if (failure.statusCode != 404) throw failure
                transport.get("/v1/ha/states", BRIDGE_DASHBOARD_LIMIT) {
                    closed || !stillAuthorized()
                } to 1
            }
        } else {
            transport.get("/v1/ha/states", BRIDGE_DASHBOARD_LIMIT) {
                closed || !stillAuthorized()
            } to 1
        }
        // Checked again because the client may be closed or deauthorized while the request was
        // running.
        checkAccess()
        if (reply.status in listOf(401, 403)) throw ProviderAccessException(reply.status)
        if (reply.status != 200) throw BridgeHttpException(reply.status)
        require(reply.body.size <= BRIDGE_DASHBOARD_LIMIT)
        require(reply.type.substringBefore(';') == "application/json")
        val root = bridgeJson(reply.body)
        // A body whose version differs from the endpoint that answered, such as version 1 from the
        // v2 path, is rejected.
        require(root.get("version") == version)
        return parseBridgeDashboardStates(root)
    }

    override fun setPower(entityId: String, enabled: Boolean) {
        checkAccess()
        // Same entity pattern the parser accepts for haControl ids, so only ids it could mark
        // powerable get past here.
        require(Regex("(light|switch)\\.[a-z0-9_]{1,200}").matches(entityId))
        require(entityId.substringAfter('.') !in listOf("all", "none"))
        val writer = transport as? BridgePowerTransport
            ?: throw HomeAssistantOperationUnavailableException()
        if (!commandInFlight.compareAndSet(false, true)) {
            throw IOException("Command in progress")
        }
        try {
            // states() runs its own access checks and does not touch commandInFlight; the fresh
            // read ensures the entity still exists exactly once and can be powered.
            val entity = states().singleOrNull { it.entityId == entityId }
                ?: throw HomeAssistantOperationUnavailableException()
            if (!entity.canPower) throw HomeAssistantOperationUnavailableException()
            checkAccess()
            val reply = writer.postPower(entityId, enabled) {
                closed || !stillAuthorized()
            }
            checkAccess()
            if (reply.status in listOf(401, 403)) throw ProviderAccessException(reply.status)
            if (reply.status != 200) throw BridgeHttpException(reply.status)
            require(reply.body.size <= 1_024)
            require(reply.type.substringBefore(';') == "application/json")
            val root = bridgeJson(reply.body)
            // The reply must be exactly {"accepted": true}; extra keys or a false value fail.
            require(
                root.keys().asSequence().toSet() == setOf("accepted") &&
                    root.get("accepted") == true
            )
        } finally {
            // Released in finally so a thrown error does not block later commands.
            commandInFlight.set(false)
        }
    }

    /**
     * The flag is set before the transport closes so cancel predicates already report
     * cancellation.
     */
    override fun close() {
        closed = true
        (transport as? Closeable)?.close()
    }
}

internal fun parseBridgeDashboardStates(root: JSONObject): List<HaDashboardEntity> {
    val version = root.get("version")
    require(version == 1 || version == 2)
    // Key sets must match exactly, so unknown or missing top-level keys are rejected.
    require(
        root.keys().asSequence().toSet() == if (version == 1) {
            setOf("version", "entities")
        } else {
            setOf("version", "entities", "haControl")
        }
    )
    val powered = if (version == 2) {
        val control = root.getJSONObject("haControl")
        require(
            control.keys().asSequence().toSet() == setOf(
                "version",
                "actions",
                "entityIds"
            ) &&
                control.get("version") == 1
        )
        val actions = control.getJSONArray("actions")
        require(actions.length() == 1 && actions.get(0) == "power")
        val received = control.getJSONArray("entityIds")
        // At most 32 powerable ids, each unique; duplicates fail rather than collapse in the set.
        require(received.length() <= 32)
        val values = (0 until received.length()).map { index ->
            val value = received.get(index)
            require(
                value is String &&
                    Regex("(light|switch)\\.[a-z0-9_]{1,200}").matches(value) &&
                    value.substringAfter('.') !in listOf("all", "none")
            )
            value
        }
        require(values.distinct().size == values.size)
        values.toSet()
    } else {
        emptySet()
    }
    val entities = root.getJSONArray("entities")
    // At most 128 entities, each with exactly these six keys.
    require(entities.length() <= 128)
    val values = (0 until entities.length()).map { index ->
        val item = entities.getJSONObject(index)
        require(
            item.keys().asSequence().toSet() == setOf(
                "entityId",
                "name",
                "state",
                "value",
                "unit",
                "deviceClass"
            )
        )
        // Each field must be a string within its length cap and free of control characters.
        fun text(name: String, limit: Int): String {
            val value = item.get(name)
            require(
                value is String &&
                    value.length <= limit &&
                    value.none(Char::isISOControl)
            )
            return value
        }
        val entityId = text("entityId", 255)
        // Script entities are refused even when otherwise valid.
        require(
            validHaDashboardEntity(entityId) &&
                entityId.substringBefore('.') != "script"
        )
        // readOnly is false only for ids listed in haControl, so every v1 entity is read-only.
        HaDashboardEntity(
            entityId = entityId,
            name = text("name", 100),
            state = text("state", 128),
            value = text("value", 128),
            unit = text("unit", 16),
            deviceClass = text("deviceClass", 64),
            readOnly = entityId !in powered
        )
    }
    // Duplicate entity ids make the whole reply invalid.
    require(values.map { it.entityId }.distinct().size == values.size)
    return values
}

/**
 * Any failure while loading the store counts as not authorized.
 */
internal fun bridgeDashboardStillSaved(
    context: Context,
    expected: BridgeConnection
): Boolean = runCatching {
    BridgeStore(context).load().any { candidate ->
        candidate.endpoint == expected.endpoint &&
            candidate.deviceId == expected.deviceId &&
            candidate.token == expected.token &&
            candidate.dashboardRead &&
            candidate.dashboardEnabled &&
            candidate.sameDirectProfile(expected)
    }
}.getOrDefault(false)
