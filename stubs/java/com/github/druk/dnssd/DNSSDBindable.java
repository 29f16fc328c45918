/*
 * Stand-in for the DNSSDBindable class of com.github.druk:dnssd (not served): the DNSSD that
 * connect.BonjourWatcher builds from a Context; the work is done in DNSSD through org.jmdns:jmdns.
 */
package com.github.druk.dnssd;

import android.content.Context;

public class DNSSDBindable extends DNSSD {
    public DNSSDBindable(Context context) {
    }
}
