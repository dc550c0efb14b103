package app.auth;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DidServiceProvider extends DeviceIdProvider {
    public final Context context;
    /**
     * Capacity 1 means the queue holds at most one binder, passed from the connection callback to
     * the waiting getDeviceId call.
     */
    public final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);
    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                // If an earlier binder is still queued, this waits up to 3 seconds, then drops the
                // new binder.
                binderQueue.offer(iBinder, 3000, TimeUnit.MILLISECONDS);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    @Override
    public String getDeviceId() {
        Intent intent = new Intent();
        intent.setAction("com.asus.msa.action.ACCESS_DID");
        intent.setComponent(new ComponentName("com.asus.msa.SupplementaryDID", "com.asus.msa.SupplementaryDID.SupplementaryDIDService"));
        String did = "";
        if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            try {
                // onServiceConnected is delivered on the main thread, so this wait can only
                // succeed when getDeviceId is called off the main thread. It gives up after 3 seconds.
                IBinder iBinder = binderQueue.poll(3000, TimeUnit.MILLISECONDS);
                if (iBinder == null) return "";
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.asus.msa.SupplementaryDID.IDidAidlInterface");
                    // transaction code 3 of the DID AIDL interface
                    iBinder.transact(3, data, reply, 0);
                    // This rethrows any exception reported by the service. The catch below
                    // swallows it and leaves the result empty.
                    reply.readException();
                    did = reply.readString();
                } catch (Throwable ignored) {
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            } catch (Exception ignored) {
            } finally {
                context.unbindService(connection);
            }
        }
        // Returns an empty string on any failure.
        return did;
    }

    public DidServiceProvider(android.content.Context context) {
        this.context = context;
    }
}
