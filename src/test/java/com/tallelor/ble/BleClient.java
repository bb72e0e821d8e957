package com.tallelor.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.tallelor.ble.service.PHBleService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** A client app bound to a created PHBleService, as Android would bind it; keeps what it receives. */
public class BleClient {
    public final PHBleService phBleService = Robolectric.buildService(PHBleService.class).create().get();
    public final List<Message> received = new CopyOnWriteArrayList<>();
    private final Messenger service = new Messenger(phBleService.onBind(new Intent()));
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Message copy = new Message();
            copy.copyFrom(msg);
            received.add(copy);
        }
    });

    public BleClient() throws Exception {
        send(BleConstant.MESSAGE_REGISTER_MESSENGER, null, 0);
    }

    /** Starts the backend service that PHBleService asked for in onCreate. */
    public Service startRequestedBackend() throws Exception {
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Class<? extends Service> backend = Class.forName(start.getComponent().getClassName()).asSubclass(Service.class);
        return Robolectric.buildService(backend, start).create().startCommand(0, 1).get();
    }

    public void send(int what, BluetoothDevice device, int arg1) throws Exception {
        Message msg = Message.obtain(null, what, arg1, 0);
        Bundle data = new Bundle();
        data.putParcelable(BleConstant.KEY_DEVICE, device);
        msg.setData(data);
        msg.replyTo = messenger;
        service.send(msg);
        idle();
    }

    /** The first message of that code, waiting up to 40 s for it; null if none came. */
    public Message await(int what) {
        waitFor(() -> count(what) > 0);
        for (Message msg : received) {
            if (msg.what == what) {
                return msg;
            }
        }
        return null;
    }

    public int count(int what) {
        return (int) received.stream().filter(msg -> msg.what == what).count();
    }

    /** Runs the main looper until the condition holds, at most 40 s of real time (the code's timers). */
    public static boolean waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 40_000; System.currentTimeMillis() < end; ) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    /** Lets messages and broadcasts from other threads arrive. */
    public static void settle() {
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The services' receivers take no other app's broadcasts, and are gone once the services are destroyed. */
    public static void assertReceiversPrivateUntilDestroyed(Service... services) {
        List<ShadowApplication.Wrapper> receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers();
        assertEquals(services.length, receivers.size());
        for (ShadowApplication.Wrapper receiver : receivers) {
            assertTrue((receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
        }
        for (Service service : services) {
            service.onDestroy();
        }
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
