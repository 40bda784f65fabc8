/*
 * Wraps another SSLSocketFactory so that every socket it creates has SSLv3 removed from its
 * enabled protocols before the socket is returned. This covers sockets opened directly and sockets
 * layered over an existing socket. Cipher suites pass through unchanged.
 */
package com.cloud.apm.common.transport.ssl

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Forwards to [delegate] and removes SSLv3 from the enabled protocols of every socket it creates.
 */
class NoSSLv3Factory(private val delegate: SSLSocketFactory) : SSLSocketFactory() {

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    override fun createSocket(s: Socket?, host: String?, port: Int, autoClose: Boolean): Socket =
        noSSLv3(delegate.createSocket(s, host, port, autoClose))

    override fun createSocket(host: String?, port: Int): Socket =
        noSSLv3(delegate.createSocket(host, port))

    override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int): Socket =
        noSSLv3(delegate.createSocket(host, port, localHost, localPort))

    override fun createSocket(host: InetAddress?, port: Int): Socket =
        noSSLv3(delegate.createSocket(host, port))

    override fun createSocket(address: InetAddress?, port: Int, localAddress: InetAddress?, localPort: Int): Socket =
        noSSLv3(delegate.createSocket(address, port, localAddress, localPort))

    /**
     * Sockets that are not SSL pass through untouched. The filter keeps the other protocols in
     * their order, so [SSLv3, TLSv1.2] becomes [TLSv1.2]. The protocols are set on the fresh
     * socket, before the caller can start a handshake.
     */
    private fun noSSLv3(socket: Socket): Socket {
        if (socket is SSLSocket) {
            socket.enabledProtocols = socket.enabledProtocols.filter { it != "SSLv3" }.toTypedArray()
        }
        return socket
    }
}
