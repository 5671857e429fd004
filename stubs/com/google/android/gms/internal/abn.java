// Stand-in for play-services' com.google.android.gms.internal.abn (the served
// play-services-basement names its bases otherwise): a Binder base that is its own
// IInterface.
package com.google.android.gms.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class abn extends Binder implements IInterface {

    @Override
    public IBinder asBinder() {
        return this;
    }
}
