package com.google.android.gms.a;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.abn;

public interface a_2 extends IInterface { class
a_3 extends abn implements a_2
{ public a_3()
    { attachInterface(this, "com.google.android.gms.dynamic.IObjectWrapper"); }
    /**
     * Returns null for a null binder, the local object when one is attached, and otherwise a b_2
     * proxy.
     */
    public static a_2 a(IBinder binder)
    { if (binder == null) return null;
      IInterface iface = binder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
      return (iface instanceof a_2) ? (a_2)iface : new b_2(binder);
    }
}
}
