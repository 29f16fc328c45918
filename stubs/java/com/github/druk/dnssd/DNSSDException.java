/*
 * Stand-in for the DNSSDException class of com.github.druk:dnssd (not served): a failed DNS-SD call
 * with its error code.
 */
package com.github.druk.dnssd;

public class DNSSDException extends Exception {
    private final int errorCode;

    public DNSSDException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
