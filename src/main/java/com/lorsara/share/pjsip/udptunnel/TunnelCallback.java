/*
 * Java peer of a native tunnel callback object, reached through SWIG-style JNI calls in
 * udptunnelJNI. The no-argument constructor creates the native object and connects this instance
 * as its director, so native code can call back into the on* methods. Subclasses override those
 * methods to receive tunnel and device events. Each base implementation forwards to a native entry
 * point, chosen by whether the runtime class is exactly TunnelCallback. The native memory is
 * released by delete(), with finalize() calling it as a fallback.
 */
package com.lorsara.share.pjsip.udptunnel;

public class TunnelCallback {
  /**
   * True while this Java object is responsible for freeing the native object; delete() frees
   * native memory only when this is set.
   */
  protected boolean swigCMemOwn;
  /**
   * Address of the native object; it becomes 0 after delete(), which makes later delete() calls do
   * nothing.
   */
  private long swigCPtr;
  
  protected TunnelCallback(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  
  /**
   * A null callback maps to address 0, so native code receives a null pointer instead of a
   * NullPointerException being thrown here.
   */
  protected static long getCPtr(TunnelCallback obj)
  {
    return obj == null ? 0L : obj.swigCPtr;
  }
  
  protected void finalize()
  {
    delete();
  }
  
  /**
   * Synchronized so that an explicit call and the finalizer cannot free the same native object
   * twice; the flag is cleared before the native delete and the pointer is zeroed afterwards.
   */
  public synchronized void delete()
  {
    if (swigCPtr != 0L) {
      if (swigCMemOwn)
      {
        swigCMemOwn = false;
        udptunnelJNI.delete_TunnelCallback(swigCPtr);
      }
      swigCPtr = 0L;
    }
  }
  
  /**
   * Ownership is dropped first, so the delete() that follows only zeroes the pointer and leaves
   * the native object alive.
   */
  protected void swigDirectorDisconnect()
  {
    swigCMemOwn = false;
    delete();
  }
  
  /**
   * Clears the local flag and tells the native side that Java no longer owns the object.
   */
  protected void swigReleaseOwnership()
  {
    swigCMemOwn = false;
    udptunnelJNI.TunnelCallback_change_ownership(this, swigCPtr, false);
  }
  
  protected void swigTakeOwnership()
  {
    swigCMemOwn = true;
    udptunnelJNI.TunnelCallback_change_ownership(this, swigCPtr, true);
  }
  
  protected void onTunnelBroken(String uid, int port, int tunnelLocalPort, String localIp)
  {
    // An instance of exactly this class uses the plain native entry; a subclass that reaches this
    // base method, for example through super, uses the ...SwigExplicitTunnelCallback variant
    // instead.
    if (getClass() == TunnelCallback.class) {
      udptunnelJNI.TunnelCallback_onTunnelBroken(swigCPtr, this, uid, port, tunnelLocalPort, localIp);
    } else {
      udptunnelJNI.TunnelCallback_onTunnelBrokenSwigExplicitTunnelCallback(swigCPtr, this, uid, port, tunnelLocalPort, localIp);
    }
  }
  
  protected void onTunnelIgnored(String uid, int port, int tunnelLocalPort, String localIp)
  {
    if (getClass() == TunnelCallback.class) {
      udptunnelJNI.TunnelCallback_onTunnelIgnored(swigCPtr, this, uid, port, tunnelLocalPort, localIp);
    } else {
      udptunnelJNI.TunnelCallback_onTunnelIgnoredSwigExplicitTunnelCallback(swigCPtr, this, uid, port, tunnelLocalPort, localIp);
    }
  }
  
  protected void onTunnelConnected(String uid, int port, int tunnelLocalPort, boolean relay)
  {
    if (getClass() == TunnelCallback.class) {
      udptunnelJNI.TunnelCallback_onTunnelConnected(swigCPtr, this, uid, port, tunnelLocalPort, relay);
    } else {
      udptunnelJNI.TunnelCallback_onTunnelConnectedSwigExplicitTunnelCallback(swigCPtr, this, uid, port, tunnelLocalPort, relay);
    }
  }
  
  protected void onTunnelDisconnected(String uid, int port)
  {
    if (getClass() == TunnelCallback.class) {
      udptunnelJNI.TunnelCallback_onTunnelDisconnected(swigCPtr, this, uid, port);
    } else {
      udptunnelJNI.TunnelCallback_onTunnelDisconnectedSwigExplicitTunnelCallback(swigCPtr, this, uid, port);
    }
  }
  
  protected void onDeviceChecked(String uid, boolean online, int natType, String localIp)
  {
    if (getClass() == TunnelCallback.class) {
      udptunnelJNI.TunnelCallback_onDeviceChecked(swigCPtr, this, uid, online, natType, localIp);
    } else {
      udptunnelJNI.TunnelCallback_onDeviceCheckedSwigExplicitTunnelCallback(swigCPtr, this, uid, online, natType, localIp);
    }
  }
  
  protected void onTunnelListChecked(int[] check, String[] localIPs)
  {
    if (getClass() == TunnelCallback.class) {
      udptunnelJNI.TunnelCallback_onTunnelListChecked(swigCPtr, this, check, localIPs);
    } else {
      udptunnelJNI.TunnelCallback_onTunnelListCheckedSwigExplicitTunnelCallback(swigCPtr, this, check, localIPs);
    }
  }
  
  protected void onDeviceListChecked(int size, int[] online, int[] natType, String[] localPorts, String[] localIps, String[] uids, String[] appId)
  {
    if (getClass() == TunnelCallback.class) {
      udptunnelJNI.TunnelCallback_onDeviceListChecked(swigCPtr, this, size, online, natType, localPorts, localIps, uids, appId);
    } else {
      udptunnelJNI.TunnelCallback_onDeviceListCheckedSwigExplicitTunnelCallback(swigCPtr, this, size, online, natType, localPorts, localIps, uids, appId);
    }
  }
  
  /**
   * Creates the native object as Java-owned, then registers this instance with it so that native
   * events can be dispatched to the Java on* methods.
   */
  protected TunnelCallback()
  {
    this(udptunnelJNI.new_TunnelCallback(), true);
    udptunnelJNI.TunnelCallback_director_connect(this, swigCPtr, swigCMemOwn, true);
  }
}
