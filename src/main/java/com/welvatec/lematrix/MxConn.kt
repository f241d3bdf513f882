/*
 * MxConn opens one TCP or UDP link to a configured host, reads incoming bytes on a background
 * thread and writes outgoing frames on short-lived threads. Every listener callback is posted to
 * the main looper. open() first tears down any previous link, then records conf, creates the
 * socket, sets openFlag and starts the receive loop. close() bumps rxGen so an older receive loop
 * exits without reporting anything. send() needs openFlag to be set.
 */
package com.welvatec.lematrix

import android.os.Handler
import android.os.Looper
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

/**
 * MX 通信连接.
 * - TCP Client: 连接 host:tcpPort
 * - UDP:        发送到 host:udpPort, 本机接收端口由系统分配
 *
 * 收/发帧以 ByteArray 原样回调.
 * 所有回调投递到主线程.
 */
class MxConn {

    enum class Transport { TCP, UDP }

    data class Conf(
        val transport: Transport = Transport.TCP,
        val host: String = "",
        val tcpPort: Int = 5000,
        val udpPort: Int = 6000,   // UDP: 目标发送端口
    ) {
        /**
         * Used in state and error texts; for example, a TCP conf with host h and default ports
         * gives "TCP h:5000".
         */
        fun describe(): String =
            when (transport) {
                Transport.TCP -> "TCP $host:$tcpPort"
                Transport.UDP -> "UDP $host:$udpPort"
            }
    }

    interface Listener {
        /** sent=true 为发出的帧, false 为收到的帧 */
        fun onFrame(frame: ByteArray, sent: Boolean)
        fun onStateChanged(open: Boolean, detail: String)
        fun onError(msg: String)
    }

    var listener: Listener? = null

    val isOpen: Boolean get() = openFlag
    var conf: Conf = Conf()
        private set

    /**
     * Volatile because the receive and send threads read it while open() and close() write it on
     * the caller's thread.
     */
    @Volatile private var openFlag = false
    private val main = Handler(Looper.getMainLooper())

    private var tcpSocket: Socket? = null
    private var tcpOut: OutputStream? = null
    private var tcpIn: InputStream? = null
    private var udpSocket: DatagramSocket? = null
    @Volatile private var rxThread: Thread? = null
    /**
     * Generation counter: each closeInternal() increments it, so a loop that captured an older
     * value stops and posts no disconnect.
     */
    @Volatile private var rxGen = 0

    /** 建立连接; 成功返回 null, 失败返回错误文本 */
    fun open(c: Conf, timeoutMs: Int = 3000): String? {
        // A reopen therefore posts "已断开" for the old link, if it was open, before the new open
        // state.
        close()
        conf = c
        try {
            when (c.transport) {
                Transport.TCP -> {
                    // A blank host returns the text without posting onError, unlike the exception
                    // path, and conf has already been replaced.
                    if (c.host.isBlank()) return "未配置目标 IP"
                    val s = Socket()
                    tcpSocket = s
                    s.connect(InetSocketAddress(c.host, c.tcpPort), timeoutMs)
                    // A timeout of 0 makes reads block with no limit, so the receive thread ends
                    // only when the socket closes or the peer drops.
                    s.soTimeout = 0
                    tcpOut = s.getOutputStream()
                    tcpIn = s.getInputStream()
                }
                Transport.UDP -> {
                    if (c.host.isBlank()) return "未配置目标 IP"
                    // The socket is bound to a system-chosen local port and is not connected, so
                    // receive() accepts datagrams from any sender.
                    udpSocket = DatagramSocket().apply { soTimeout = 0 }
                }
            }
            // This must be set before startRxLoop(), because the loop checks it on entry.
            openFlag = true
            startRxLoop()
            val detail = c.describe()
            main.post { listener?.onStateChanged(true, detail) }
            return null
        } catch (e: Exception) {
            // closeInternal() is used instead of close() so that a link that never opened posts no
            // disconnect event.
            closeInternal()
            val msg = "连接失败: ${e.message ?: e.javaClass.simpleName} (${c.describe()})"
            main.post { listener?.onError(msg) }
            return msg
        }
    }

    fun close() {
        val wasOpen = openFlag
        closeInternal()
        if (wasOpen) main.post { listener?.onStateChanged(false, "已断开") }
    }

    private fun closeInternal() {
        openFlag = false; rxGen++
        try { tcpSocket?.close() } catch (_: Exception) {}
        tcpSocket = null; tcpOut = null; tcpIn = null
        try { udpSocket?.close() } catch (_: Exception) {}
        udpSocket = null
        rxThread = null
    }

    private fun startRxLoop() {
        val gen = rxGen
        rxThread = Thread({
            val buf = ByteArray(4096)
            try {
                while (openFlag && gen == rxGen) {
                    val frame: ByteArray? = when (conf.transport) {
                        Transport.TCP -> {
                            val n = tcpIn?.read(buf) ?: -1
                            // TCP reads are not framed: each read returns up to 4096 available
                            // bytes, so one device message may be split or merged across onFrame
                            // calls.
                            if (n > 0) buf.copyOf(n) else null
                        }
                        Transport.UDP -> {
                            val pkt = DatagramPacket(buf, buf.size)
                            val u = udpSocket ?: break
                            u.receive(pkt)
                            // Each datagram becomes one frame of at most 4096 bytes. A zero-length
                            // datagram gives an empty array, which is skipped below.
                            buf.copyOf(pkt.length)
                        }
                    }
                    if (frame == null) break          // TCP 对端关闭或流已释放
                    if (frame.isNotEmpty()) {
                        main.post { listener?.onFrame(frame, false) }
                    }
                }
            } catch (_: Exception) {
                // 主动 close() 触发的异常属正常
            }
            // After close() the flag is already false, so only a drop from the peer or an error
            // posts this event, and it is posted once; a loop left from an earlier open() posts none.
            if (openFlag && gen == rxGen) {
                // Clearing the flag makes later send() calls report "未连接" and keeps close() from
                // posting a second disconnect.
                openFlag = false
                main.post { listener?.onStateChanged(false, "连接已断开") }
            }
        }, "mx-conn-rx").apply { isDaemon = true; start() }
    }

    fun send(frame: ByteArray) {
        if (!openFlag) {
            main.post { listener?.onError("未连接, 指令未发送 (${conf.describe()})") }
            return
        }
        // A new thread is started for every frame, so writes from calls made close together are
        // not ordered.
        Thread({
            try {
                when (conf.transport) {
                    Transport.TCP -> {
                        tcpOut?.apply { write(frame); flush() }
                    }
                    Transport.UDP -> udpSocket?.send(
                        DatagramPacket(frame, frame.size, InetAddress.getByName(conf.host), conf.udpPort)
                    )
                }
                main.post { listener?.onFrame(frame, true) }
            } catch (e: Exception) {
                main.post { listener?.onError("发送失败: ${e.message ?: e.javaClass.simpleName}") }
            }
        }, "mx-conn-tx").start()
    }

    companion object {
        /** 日志展示: 可打印 ASCII 直接显示(去首尾空白), 含控制字符则转十六进制 */
        fun formatFrame(frame: ByteArray): String {
            // For example, "OK\r\n" passes and shows as "OK", while bytes 02 41 fail the check and
            // show as "02 41". An empty frame yields "".
            val printable = frame.isNotEmpty() && frame.all { it in 0x20..0x7E || it == 0x0D.toByte() || it == 0x0A.toByte() }
            return if (printable) String(frame, Charsets.ISO_8859_1).trim()
            else frame.joinToString(" ") { "%02X".format(it) }
        }
    }
}
