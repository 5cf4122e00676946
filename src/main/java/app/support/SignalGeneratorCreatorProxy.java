/*
 * A client-side Binder proxy for newSignalGenerator. It writes the object wrapper, the request
 * parcel and a fixed int, then sends transaction 2. The returned binder becomes a SignalGenerator:
 * an in-process local interface is used directly, any other binder is wrapped in a
 * SignalGeneratorProxy, and a null binder yields null.
 */
package app.support;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public final class SignalGeneratorCreatorProxy extends BaseProxy implements SignalGeneratorCreator {
    public SignalGeneratorCreatorProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.internal.signals.ISignalGeneratorCreator");
    }

    @Override
    public final SignalGenerator newSignalGenerator(ObjectWrapper objectWrapper, AdRequestParcel adRequestParcel, int i) {
        Parcel data = obtainParcel();
        ParcelHelper.write(data, objectWrapper);
        ParcelHelper.write(data, adRequestParcel);
        data.writeInt(244410000);
        Parcel reply = transactAndRead(2, data);
        IBinder readStrongBinder = reply.readStrongBinder();
        SignalGenerator signalGenerator;
        if (readStrongBinder == null) {
            signalGenerator = null;
        } else {
            IInterface queryLocalInterface = readStrongBinder.queryLocalInterface("com.google.android.gms.ads.internal.signals.ISignalGenerator");
            if (queryLocalInterface instanceof SignalGenerator) {
                signalGenerator = (SignalGenerator) queryLocalInterface;
            } else {
                signalGenerator = new SignalGeneratorProxy(readStrongBinder);
            }
        }
        // The reply is recycled only after the binder has been read from it.
        reply.recycle();
        return signalGenerator;
    }
}
