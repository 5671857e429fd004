package com.google.android.gms.dynamic;

import android.os.IBinder;

import com.google.android.gms.internal.abm;

/**
 * Wraps a remote binder; Stub.asInterface creates it for binders without a local object.
 */
public final class ObjectWrapperProxy extends abm implements IObjectWrapper
{ ObjectWrapperProxy(IBinder iBinder)
    { super(iBinder, "com.google.android.gms.dynamic.IObjectWrapper"); }
}
