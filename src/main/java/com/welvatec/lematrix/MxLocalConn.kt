package com.welvatec.lematrix

/**
 * MX 本地连接配置, transport 以整数表示.
 */
data class MxLocalConn(
    val transport: Int = 0,
    val host: String = "",
    val tcpPort: Int = 5000,
    val udpPort: Int = 6000,
)
