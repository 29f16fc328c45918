package com.lorsara.connector;

import android.util.Log;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;

import javax.net.SocketFactory;

/**
 * Implements a {@link SocketFactory} which creates sockets bound to a
 * specific local address.
 */
class InterfaceSocketFactory extends SocketFactory {

    private static final boolean debug = HttpConnectorBase.DEBUG;

    private SocketFactory defaultFactory = SocketFactory.getDefault();
    private InetAddress localAddress;

    public InterfaceSocketFactory(InetAddress localAddr) {
        localAddress = localAddr;
    }

    /*
     * (non-Javadoc)
     * @see javax.net.SocketFactory#createSocket(java.lang.String, int,
     * java.net.InetAddress, int)
     */
    @Override
    public Socket createSocket(String host,
                               int port,
                               InetAddress clientHost,
                               int clientPort)
            throws IOException {
        return defaultFactory.createSocket(host, port, clientHost, clientPort);
    }

    /*
     * (non-Javadoc)
     * @see javax.net.SocketFactory#createSocket(java.lang.String, int)
     */
    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return defaultFactory.createSocket(host, port, localAddress, 0);
    }

    /*
     * (non-Javadoc)
     * @see
     * javax.net.SocketFactory#createSocket(java.net.InetAddress, int,
     * java.net.InetAddress, int)
     */
    @Override
    public Socket createSocket(InetAddress address,
                               int port,
                               InetAddress clientAddress,
                               int clientPort)
            throws IOException {

        return defaultFactory.createSocket(address, port, clientAddress, clientPort);
    }

    /*
     * (non-Javadoc)
     * @see javax.net.SocketFactory#createSocket(java.net.InetAddress, int)
     */
    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return defaultFactory.createSocket(host, port, localAddress, 0);
    }

    /*
     * (non-Javadoc)
     * @see javax.net.SocketFactory#createSocket()
     */
    @Override
    public Socket createSocket() throws IOException {
        Socket s = defaultFactory.createSocket();
        // bind to the local address on a random port
        s.bind(new InetSocketAddress(localAddress, 0));
        return s;
    }

    /**
     * Get the IP address to which this socket factory will bind.
     * 
     * @return an {@link InetAddress} instance
     */
    public InetAddress getLocalAddress() {
        return localAddress;
    }

    /**
     * Returns an {@link InterfaceSocketFactory} bound to the first non-loopback
     * IPv6 address of the named interface.
     *
     * @param name human-readable interface name, e.g.
     *             {@code wlan0}
     * @return a new instance, or {@code null} if no suitable address can be
     *         found
     * @throws SocketException if there is an error looking up the
     *                         interface's address
     */
    public static SocketFactory fromInterface(String name) throws SocketException {
        NetworkInterface iface = NetworkInterface.getByName(name);
        if (iface == null) {
            return null;
        }
        Enumeration<InetAddress> addresses = iface.getInetAddresses();
        InetAddress chosen = null;
        while (addresses.hasMoreElements()) {

            InetAddress address = addresses.nextElement();
            if (debug) {
                Log.d("IfaceSockFactory", name + " address: " + address.getHostName() + " ("
                        + address.getHostAddress() + ")");
            }

            // skip any address which is not a non-loopback IPv6 address
            if (!(address instanceof Inet6Address) || address.isLoopbackAddress()) {
                continue;
            }

            chosen = address;
            break;
        }

        if (chosen != null) {
            return new InterfaceSocketFactory(chosen);
        } else {
            return null;
        }
    }
}
