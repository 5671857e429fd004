// Stand-in for play-services' com.google.android.gms.internal.abm (the served
// play-services-basement names its bases otherwise): a proxy base holding the remote
// IBinder and its interface descriptor.
package com.google.android.gms.internal;

import android.os.IBinder;
import android.os.IInterface;

public class abm implements IInterface {

    private final IBinder remote;
    protected final String descriptor;

    protected abm(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
