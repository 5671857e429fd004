package com.google.android.gms.dynamic;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.abn;

public interface IObjectWrapper extends IInterface { class
Stub extends abn implements IObjectWrapper
{ public Stub()
    { attachInterface(this, "com.google.android.gms.dynamic.IObjectWrapper"); }
    /**
     * Returns null for a null binder, the local object when one is attached, and otherwise an
     * ObjectWrapperProxy.
     */
    public static IObjectWrapper asInterface(IBinder binder)
    { if (binder == null) return null;
      IInterface iface = binder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
      return (iface instanceof IObjectWrapper) ? (IObjectWrapper)iface : new ObjectWrapperProxy(binder);
    }
}
}
