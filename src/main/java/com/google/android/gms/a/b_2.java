package com.google.android.gms.a;

import android.os.IBinder;

import com.google.android.gms.internal.abm;

/**
 * Wraps a remote binder; a_3.a creates it for binders without a local object.
 */
public final class b_2 extends abm implements a_2
{ b_2(IBinder iBinder)
    { super(iBinder, "com.google.android.gms.dynamic.IObjectWrapper"); }
}
