/*
 * Starts and binds to MqttService, then registers a reply channel with it and subscribes to a
 * topic built from the install id, showing toasts for the service's status replies and for pushed
 * messages. onCreate prepares the broadcast filter, requests an install id when none is set, and
 * starts the service when it is enabled. onStart binds, and the connection callback runs
 * sendRegistration on a worker thread. Replies arrive through replyMessenger's MessageHandler,
 * while pushes come as broadcasts under the action named in the register message. The activity
 * finishes itself after the registration attempt.
 */
package net.zalvelix.mqtt;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import config.InstallIdProvider;

public class MqttInitActivity extends Activity {
    /**
     * Set in onServiceConnected; sendRegistration sends through it, so it must be assigned before
     * that thread runs.
     */
    private Messenger serviceMessenger = null;
    /**
     * Passed as replyTo on every outgoing message so the service's status replies reach
     * MessageHandler.
     */
    private final Messenger replyMessenger = new Messenger(new MessageHandler());
    private PushReceiver pushReceiver;
    private IntentFilter filter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(this.getClass().getCanonicalName(), "onCreate: ");

        super.onCreate(savedInstanceState);
        filter = new IntentFilter();
        filter.addAction("net.zalvelix.mqtt.PushReceived");
        pushReceiver = new PushReceiver();
        // Registered in onResume and unregistered in onPause.

        String installId = InstallIdProvider.getInstallId(this);
        // A null or default id means none is assigned yet, so registration is requested;
        // sendRegistration skips the service messages while the id is still the default.
        if(installId == null || installId.equals(InstallIdProvider.defaultId)) {
            InstallIdRegisterTask installIdRegisterTask = new InstallIdRegisterTask(getApplicationContext());
            installIdRegisterTask.execute(new String[0]);
        }

        // Starting the service keeps it running apart from the bind made in onStart.
        if(isServiceEnabled()) {
            startService(new Intent(getApplicationContext(), MqttService.class));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so push toasts appear only while the activity
        // is in the foreground.
        unregisterReceiver(pushReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(pushReceiver, filter);
    }

    private boolean isServiceEnabled() {
        return ServiceEnabledChecker.isEnabled(getApplicationContext());
    }

    @Override
    protected void onStart() {
        // Binding with flags 0 does not create the service, so the connection arrives only once
        // the service exists, for example after the startService call in onCreate.
        super.onStart();
        //Connect with the Service
        bindService(new Intent(this, MqttService.class), serviceConnection, 0);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(this.getClass().getCanonicalName(), "onServiceConnected: ");
            // Wraps the binder for sending; registration follows at once.
            serviceMessenger = new Messenger(service);
            sendRegistration();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    private Message createRegisterMessage() {
        Log.d(this.getClass().getCanonicalName(), "act.register: ");
        // Register the client with the service
        Bundle data = new Bundle();
        // The service is told to broadcast pushes under the action PushReceiver listens for.
        data.putCharSequence("intentname", "net.zalvelix.mqtt.PushReceived");
        // what 0 is the register request; MessageHandler handles replies with what 0, 1 and 2 the
        // same way.
        Message msg = Message.obtain(null, 0);
        msg.setData(data);
        msg.replyTo = replyMessenger;

        return msg;
    }

    private Message createSubscribeMessage(String topic) {
        Log.d(this.getClass().getCanonicalName(), "act.subscribe: ");
        Bundle data = new Bundle();
        data.putCharSequence("topic", topic);
        // what 1 is the subscribe request for the given topic.
        Message msg = Message.obtain(null, 1);
        msg.setData(data);
        msg.replyTo = replyMessenger;
        return msg;
    }

    class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.d(this.getClass().getCanonicalName(), "handleMessage: msg.what=" + msg.what);
            switch (msg.what) {
                case 0:
                case 1:
                case 2:
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        // getBoolean gives false when the key is absent, so a reply without a
                        // status shows the failure toast.
                        Boolean state = bundle.getBoolean("status");
                        if (!state.booleanValue()) {

                            Toast.makeText(getApplication(), "Fail !!", Toast.LENGTH_LONG).show();
                        } else {

                            Toast.makeText(getApplication(), "Success !!", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                default:
                    // Any other code falls through to the base Handler.
                    super.handleMessage(msg);
            }
        }
    }

    public class PushReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            StringBuilder sb = new StringBuilder();
            // A missing topic or message extra is appended as the text null.
            sb.append("Push message received - ")
                    .append(intent.getStringExtra("topic"))
                    .append(":").append(intent.getStringExtra("message"));

            Toast.makeText(context, sb.toString(), Toast.LENGTH_LONG).show();
        }
    }

    public void sendRegistration() {
        Log.d(this.getClass().getCanonicalName(), "task: ");
        // Runs off the main thread; register is sent before subscribe, so the reply channel is
        // sent first.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String installId = InstallIdProvider.getInstallId(getApplication());
                    if(!installId.equals(InstallIdProvider.defaultId)) {
                        serviceMessenger.send(createRegisterMessage());
                        // The topic is the service's prefix followed directly by the install id.
                        serviceMessenger.send(createSubscribeMessage(MqttService.TOPIC_PREFIX + installId));

                    }
                    Log.d(this.getClass().getCanonicalName(), "task: installId = " + installId);
                    // The activity closes after the attempt whether or not the id was usable;
                    // finishing leads to onStop, which unbinds.
                    finish();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        //Disconnect from the Service
        unbindService(serviceConnection);
    }
}
