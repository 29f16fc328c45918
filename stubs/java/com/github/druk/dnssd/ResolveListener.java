/*
 * Stand-in for the ResolveListener interface of com.github.druk:dnssd (not served): the callbacks
 * connect.BonjourWatcher gets from DNSSD.resolve.
 */
package com.github.druk.dnssd;

import java.util.Map;

public interface ResolveListener {
    void serviceResolved(DNSSDService resolver, int flags, int ifIndex, String fullName, String hostName, int port,
                         Map<String, String> txtRecord);

    void operationFailed(DNSSDService service, int errorCode);
}
