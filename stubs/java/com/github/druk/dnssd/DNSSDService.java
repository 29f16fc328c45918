/*
 * Stand-in for the DNSSDService interface of com.github.druk:dnssd (not served): a running browse
 * or resolve that connect.BonjourWatcher can stop.
 */
package com.github.druk.dnssd;

public interface DNSSDService {
    void stop();
}
