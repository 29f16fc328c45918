/*
 * Declares static state for module loading: an int guarded by the class lock that starts at -1, a
 * per-thread slot, static instances typed as the nested a_2 interface, and a holder class for a
 * class loader. The GuardedBy annotations only record which lock to hold, and nothing here
 * enforces that.
 */
package com.google.android.gms.dynamite;

import com.google.android.gms.common.util.DynamiteApi;

import javax.annotation.concurrent.GuardedBy;

@SuppressWarnings("unused")
public final class DynamiteModule {
    @GuardedBy("DynamiteModule.class")
    private static int e = -1;
    private static final ThreadLocal<Object> f = new ThreadLocal<>();
    private static final a_2.a_3 g = new com.google.android.gms.dynamite.a_2();
    public static final a_2 a = new b_2();
    private static final a_2 h = new c_2();
    public static final a_2 b = new d_2();
    public static final a_2 c = new e();
    public static final a_2 d = new f();
    private static final a_2 i = new g();

    @DynamiteApi
    public static class DynamiteLoaderClassLoader {
        @GuardedBy("DynamiteLoaderClassLoader.class")
        public static ClassLoader sClassLoader;
    }

    public interface a_2 {
        interface a_3 {
        }
    }
}
