package com.fenberix.app

data class FrigateServer(
    val id: String,
    val name: String,
    val baseUrl: String,
    val username: String,
    val token: String,
    val legacy: Boolean = false,
    val localRoute: LocalServerRoute? = null,
    val password: String = ""
) {
    fun qualify(value: String): String = if (legacy) value else "@$id:$value"
    override fun toString(): String = "FrigateServer($id, [redacted])"
}
