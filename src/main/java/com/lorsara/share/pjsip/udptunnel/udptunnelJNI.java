/*
 * Declares the Java side of a native UDP tunnel library. It has static native methods, whose names
 * cover starting, stopping, probing and configuring tunnels, plus NAT-type, encryption and debug
 * helpers, and static entry points through which native code calls back into Java. Callbacks go
 * one way: native code invokes a SwigDirector_ method with the registered TunnelCallback object,
 * and that method forwards to the object's matching on... method. Native callback objects are
 * tracked as long pointers, so creation, connection and deletion must be paired. The class can
 * only be initialized once the native library is loaded, because its static block calls a native
 * method.
 */
package com.lorsara.share.pjsip.udptunnel;

/**
 * Package-private and final, so only code in this package can reach these bindings.
 */
final class udptunnelJNI {
  public final static native long getVersionCode();
  public final static native String getVersionName();
  public final static native boolean initTunnel();
  /**
   * Returns a native object pointer as a long; that value is what delete_TunnelCallback and the
   * other long-taking methods below expect.
   */
  public final static native long new_TunnelCallback();
  public final static native void delete_TunnelCallback(long jarg1);
  /**
   * Links a Java TunnelCallback to the native object at cptr so native code can reach the
   * SwigDirector_ methods; the two flags choose whether Java owns the native memory and whether
   * native code holds the Java object only weakly.
   */
  public final static native void TunnelCallback_director_connect(TunnelCallback obj, long cptr, boolean mem_own, boolean weak_global);
  /**
   * Moves ownership of the native object to or from the Java wrapper, as take_or_release says.
   */
  public final static native void TunnelCallback_change_ownership(TunnelCallback obj, long cptr, boolean take_or_release);
  public final static native int getTunnelLocalPort(String jarg1, int jarg2);
  /**
   * The __SWIG_0 and __SWIG_1 forms of startTunnel and startUdpTunnel are overloads that differ
   * only by one trailing boolean; the WithPause variants add an int and a further boolean.
   */
  public final static native boolean startTunnel__SWIG_0(String jarg1, String jarg2, int jarg3, boolean jarg4);
  public final static native boolean startTunnel__SWIG_1(String jarg1, String jarg2, int jarg3, boolean jarg4, boolean jarg5);
  public final static native boolean startTunnelWithPause(String jarg1, String jarg2, int jarg3, boolean jarg4, boolean jarg5, int jarg6, boolean jarg7);
  public final static native boolean startUdpTunnel__SWIG_0(String jarg1, String jarg2, int jarg3, boolean jarg4);
  public final static native boolean startUdpTunnel__SWIG_1(String jarg1, String jarg2, int jarg3, boolean jarg4, boolean jarg5);
  public final static native boolean startUdpTunnelWithPause(String jarg1, String jarg2, int jarg3, boolean jarg4, boolean jarg5, int jarg6, boolean jarg7);
  public final static native boolean stopTunnel(String jarg1, int jarg2);
  public final static native boolean setTunnelKeepalive(String jarg1, int jarg2, boolean jarg3);
  public final static native boolean setAllTunnelsSleep(boolean jarg1);
  public final static native boolean setTunnelSleep(String jarg1, int jarg2, boolean jarg3);
  public final static native boolean setRelayConfig(String jarg1, String jarg2, String jarg3);
  /**
   * Passes the native pointer together with its Java wrapper object.
   */
  public final static native boolean setTunnelCallback(long jarg1, TunnelCallback jarg1_);
  public final static native boolean checkTunnelAlive(String jarg1, int jarg2);
  public final static native boolean checkDeviceAlive(String jarg1);
  public final static native void cancelDeviceListCheck();
  public final static native String getRemotPublicIp(String jarg1);
  public final static native String getTunnelLocalPorts(String jarg1);
  public final static native int getLocalNatType(boolean jarg1);
  public final static native String getLocalPublicIp(boolean jarg1);
  public final static native void resetLocalNatType();
  public final static native boolean isTunnelRelayed(String jarg1, int jarg2);
  public final static native int getRemoteNatType(String jarg1);
  public final static native void skipLocalNatTypeCheck(boolean jarg1);
  public final static native void stopTunnels(boolean jarg1);
  public final static native void deinitTunnel();
  public final static native boolean setAppAesKey(String jarg1);
  public final static native boolean setAppAesKeyType(int jarg1);
  public final static native String getEncryptedString(String jarg1);
  public final static native String getDecryptedString(String jarg1);
  public final static native byte[] getDecryptedBytes(String jarg1);
  public final static native void setTunnelDebug(int jarg1);
  public final static native boolean setTunnelConfig(String jarg1, int jarg2);
  public final static native boolean checkDeviceListAlive(int jarg1, String jarg2);
  public final static native void setLocalTunnelIgnore(boolean jarg1);
  /**
   * Called from native code on whatever thread the native side is running; each method only
   * forwards its arguments to the override on self.
   */
  public static void SwigDirector_TunnelCallback_onTunnelBroken(TunnelCallback self, String name, int tid, int id, String error) {
    self.onTunnelBroken(name, tid, id, error);
  }
  public static void SwigDirector_TunnelCallback_onTunnelIgnored(TunnelCallback self, String name, int tid, int id, String error) {
    self.onTunnelIgnored(name, tid, id, error);
  }
  public static void SwigDirector_TunnelCallback_onTunnelConnected(TunnelCallback self, String name, int tid, int id, boolean relay) {
    self.onTunnelConnected(name, tid, id, relay);
  }
  public static void SwigDirector_TunnelCallback_onTunnelDisconnected(TunnelCallback self, String name, int tid) {
    self.onTunnelDisconnected(name, tid);
  }
  public static void SwigDirector_TunnelCallback_onDeviceChecked(TunnelCallback self, String name, boolean alive, int id, String error) {
    self.onDeviceChecked(name, alive, id, error);
  }
  public static void SwigDirector_TunnelCallback_onTunnelListChecked(TunnelCallback self, int[] ids, String[] alives) {
    self.onTunnelListChecked(ids, alives);
  }
  /**
   * The int parameter named name comes first here, followed by several arrays; nothing on the Java
   * side checks that their lengths agree.
   */
  public static void SwigDirector_TunnelCallback_onDeviceListChecked(TunnelCallback self, int name, int[] alive, int[] id, String[] error, String[] extras, String[] details, String[] messages) {
    self.onDeviceListChecked(name, alive, id, error, extras, details, messages);
  }
  /**
   * Native implementations of the callback methods, each taking the native pointer and the Java
   * object; the SwigExplicitTunnelCallback forms call the native base implementation directly
   * instead of dispatching virtually, so a Java override can delegate to the base without
   * re-entering itself.
   */
  public final static native void TunnelCallback_onTunnelBroken(long jarg1, TunnelCallback jarg1_, String jarg2, int jarg3, int jarg4, String jarg5);
  public final static native void TunnelCallback_onTunnelBrokenSwigExplicitTunnelCallback(long jarg1, TunnelCallback jarg1_, String jarg2, int jarg3, int jarg4, String jarg5);
  public final static native void TunnelCallback_onTunnelIgnored(long jarg1, TunnelCallback jarg1_, String jarg2, int jarg3, int jarg4, String jarg5);
  public final static native void TunnelCallback_onTunnelIgnoredSwigExplicitTunnelCallback(long jarg1, TunnelCallback jarg1_, String jarg2, int jarg3, int jarg4, String jarg5);
  public final static native void TunnelCallback_onTunnelConnected(long jarg1, TunnelCallback jarg1_, String jarg2, int jarg3, int jarg4, boolean jarg5);
  public final static native void TunnelCallback_onTunnelConnectedSwigExplicitTunnelCallback(long jarg1, TunnelCallback jarg1_, String jarg2, int jarg3, int jarg4, boolean jarg5);
  public final static native void TunnelCallback_onTunnelDisconnected(long jarg1, TunnelCallback jarg1_, String jarg2, int jarg3);
  public final static native void TunnelCallback_onTunnelDisconnectedSwigExplicitTunnelCallback(long jarg1, TunnelCallback jarg1_, String jarg2, int jarg3);
  public final static native void TunnelCallback_onDeviceChecked(long jarg1, TunnelCallback jarg1_, String jarg2, boolean jarg3, int jarg4, String jarg5);
  public final static native void TunnelCallback_onDeviceCheckedSwigExplicitTunnelCallback(long jarg1, TunnelCallback jarg1_, String jarg2, boolean jarg3, int jarg4, String jarg5);
  public final static native void TunnelCallback_onTunnelListChecked(long jarg1, TunnelCallback jarg1_, int[] jarg2, String[] jarg3);
  public final static native void TunnelCallback_onTunnelListCheckedSwigExplicitTunnelCallback(long jarg1, TunnelCallback jarg1_, int[] jarg2, String[] jarg3);
  public final static native void TunnelCallback_onDeviceListChecked(long jarg1, TunnelCallback jarg1_, int jarg2, int[] jarg3, int[] jarg4, String[] jarg5, String[] jarg6, String[] jarg7, String[] jarg8);
  public final static native void TunnelCallback_onDeviceListCheckedSwigExplicitTunnelCallback(long jarg1, TunnelCallback jarg1_, int jarg2, int[] jarg3, int[] jarg4, String[] jarg5, String[] jarg6, String[] jarg7, String[] jarg8);
  private final static native void swig_module_init();
  static {
    // Runs once at class initialization; since swig_module_init is itself native, an unloaded
    // library makes initialization fail with UnsatisfiedLinkError.
    swig_module_init();
  }
}
