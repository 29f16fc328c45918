/*
 * Stand-in for the BrowseListener interface of com.github.druk:dnssd (not served): the callbacks
 * connect.BonjourWatcher gets from DNSSD.browse.
 */
package com.github.druk.dnssd;

public interface BrowseListener {
    void serviceFound(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);

    void serviceLost(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);

    void operationFailed(DNSSDService service, int errorCode);
}
