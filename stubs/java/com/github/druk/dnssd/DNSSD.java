/*
 * Stand-in for the DNSSD class of com.github.druk:dnssd, which no registry serves: only the members
 * connect.BonjourWatcher calls. Browsing and resolving are handed on to org.jmdns:jmdns.
 */
package com.github.druk.dnssd;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public abstract class DNSSD {
    /** kDNSServiceErr_Unknown */
    static final int ERR_UNKNOWN = -65537;

    private JmDNS jmdns;

    private synchronized JmDNS jmdns() throws DNSSDException {
        if (jmdns == null) {
            try {
                jmdns = JmDNS.create();
            } catch (IOException e) {
                throw new DNSSDException(ERR_UNKNOWN, e.getMessage());
            }
        }
        return jmdns;
    }

    /**
     * Reports each service of regType (e.g. "_http._tcp.") that appears or goes in domain local. Returns at once,
     * as the library does: the lookup starts on a worker thread, and stop() ends it whenever it is called.
     */
    public DNSSDService browse(final String regType, final BrowseListener listener) throws DNSSDException {
        final String type = regType + "local.";
        final DNSSDService[] browser = new DNSSDService[1];
        final JmDNS[] started = new JmDNS[1];
        final boolean[] stopped = {false};
        final ServiceListener serviceListener = new ServiceListener() {
            @Override
            public void serviceAdded(ServiceEvent event) {
                listener.serviceFound(browser[0], 0, 0, event.getName(), regType, "local.");
            }

            @Override
            public void serviceRemoved(ServiceEvent event) {
                listener.serviceLost(browser[0], 0, 0, event.getName(), regType, "local.");
            }

            @Override
            public void serviceResolved(ServiceEvent event) {
            }
        };
        browser[0] = () -> {
            synchronized (stopped) {
                stopped[0] = true;
                if (started[0] != null)
                    started[0].removeServiceListener(type, serviceListener);
            }
        };
        new Thread(() -> {
            try {
                JmDNS dns = jmdns();
                synchronized (stopped) {
                    if (!stopped[0]) {
                        started[0] = dns;
                        dns.addServiceListener(type, serviceListener);
                    }
                }
            } catch (DNSSDException e) {
                listener.operationFailed(browser[0], e.getErrorCode());
            }
        }).start();
        return browser[0];
    }

    /** Looks up one service's host, port and TXT record on a worker thread. */
    public DNSSDService resolve(final int flags, final int ifIndex, final String serviceName, final String regType,
                                final String domain, final ResolveListener listener) throws DNSSDException {
        final JmDNS dns = jmdns();
        final boolean[] stopped = {false};
        final DNSSDService resolver = () -> stopped[0] = true;
        new Thread(() -> {
            ServiceInfo info = dns.getServiceInfo(regType + domain, serviceName, 6000);
            if (stopped[0])
                return;
            if (info == null) {
                listener.operationFailed(resolver, ERR_UNKNOWN);
                return;
            }
            Map<String, String> txtRecord = new HashMap<>();
            for (Enumeration<String> names = info.getPropertyNames(); names.hasMoreElements(); ) {
                String name = names.nextElement();
                txtRecord.put(name, info.getPropertyString(name));
            }
            listener.serviceResolved(resolver, flags, ifIndex, info.getQualifiedName(), info.getServer(), info.getPort(), txtRecord);
        }).start();
        return resolver;
    }
}
