/*
 * Reads a device id string from a fixed system service over Binder. getDeviceId binds to the
 * service, waits up to 3 s for onServiceConnected to pass the IBinder through a one-slot queue,
 * and sends transaction 1 with the interface token. It then reads the reply string. An empty
 * string comes back when the bind fails, the wait times out or any step throws.
 */
package app.auth;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ZuiDeviceIdClient extends DeviceIdProvider {
    public final Context context;
    /**
     * Hands the binder from the connection callback to the waiting caller. Connection callbacks
     * arrive on the main thread, so getDeviceId must run on another thread, or the poll below just
     * times out.
     */
    public final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            try {
                // If the single slot is still full, the offer waits up to 3 s and then drops the
                // binder; an interrupt also drops it.
                ZuiDeviceIdClient.this.binderQueue.offer(binder, 3000L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    public ZuiDeviceIdClient(Context context) {
        this.context = context;
    }

    @Override
    public String getDeviceId() {
        Intent intent = new Intent();
        intent.setClassName("com.zui.deviceidservice", "com.zui.deviceidservice.DeviceidService");
        String result = "";
        // BIND_AUTO_CREATE starts the service if it is not running.
        if (this.context.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE)) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // This returns null after 3000 ms with no connection, which leaves result empty.
                IBinder binder = this.binderQueue.poll(3000L, TimeUnit.MILLISECONDS);
                if (binder != null) {
                    // Transaction 1 of the ZUI device id interface returns the id string
                    data.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
                    binder.transact(1, data, reply, 0);
                    // A remote exception is rethrown here and caught below, so result stays empty.
                    reply.readException();
                    result = reply.readString();
                }
            } catch (Exception e) {
            } finally {
                reply.recycle();
                data.recycle();
                // Unbinding in finally releases the connection on every path after a successful
                // bind, including a timeout.
                this.context.unbindService(this.serviceConnection);
            }
            return result;
        }
        return result;
    }
}
