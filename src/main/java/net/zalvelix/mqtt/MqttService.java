package net.zalvelix.mqtt;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.util.LinkedHashSet;
import java.util.Set;

import net.zalvelix.plus.R;

/**
 * Keeps one MQTT connection to the push broker for clients bound through a Messenger. The broker's
 * address is a setting: the system property "zalvelix.mqtt", this machine by default. What 0
 * registers the client (its reply target and the "intentname" action pushes are broadcast under),
 * what 1 subscribes to the "topic" in the bundle; each is answered with the same what and a boolean
 * "status". Every message on a subscribed topic is broadcast with the extras "topic" and "message"
 * and shown as a notification that opens NotificationReceiverActivity. A dropped connection is made
 * again, and the topics subscribed so far are subscribed again on it.
 */
public class MqttService extends Service implements MqttCallbackExtended {
    public static final String TOPIC_PREFIX = "zalvelix/push/";
    static final String BROKER = System.getProperty("zalvelix.mqtt", "tcp://127.0.0.1:1883");

    private HandlerThread worker;
    private Handler handler;
    private Messenger messenger;
    private MqttClient client;
    /** Topics subscribed so far, used only on the worker thread. */
    private final Set<String> topics = new LinkedHashSet<>();
    private String intentName = "net.zalvelix.mqtt.PushReceived";
    private int notificationId = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Requests are handled on a worker thread, because connecting and subscribing wait on the network.
        worker = new HandlerThread("MqttService");
        worker.start();
        handler = new Handler(worker.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                boolean status = true;
                if (msg.what == 0) {
                    CharSequence name = msg.getData().getCharSequence("intentname");
                    if (name != null) intentName = name.toString();
                } else if (msg.what == 1) {
                    status = subscribe(String.valueOf(msg.getData().getCharSequence("topic")));
                } else {
                    return;
                }
                if (msg.replyTo != null) {
                    Message reply = Message.obtain(null, msg.what);
                    reply.getData().putBoolean("status", status);
                    try {
                        msg.replyTo.send(reply);
                    } catch (RemoteException e) {
                        Log.w("MqttService", "client gone", e);
                    }
                }
            }
        };
        messenger = new Messenger(handler);
    }

    private boolean subscribe(String topic) {
        try {
            if (client == null) {
                client = new MqttClient(BROKER, MqttClient.generateClientId(), new MemoryPersistence());
                client.setCallback(this);
            }
            if (!client.isConnected()) {
                MqttConnectOptions options = new MqttConnectOptions();
                options.setAutomaticReconnect(true);
                client.connect(options);
            }
            client.subscribe(topic, 1);
            topics.add(topic);
            return true;
        } catch (MqttException e) {
            Log.w("MqttService", "subscribe " + topic + " on " + BROKER, e);
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        String text = new String(message.getPayload());
        Intent open = new Intent(this, NotificationReceiverActivity.class).putExtra("message", text);
        PendingIntent pending = PendingIntent.getActivity(this, notificationId, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel("push", "Push", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, "push");
        } else {
            builder = new Notification.Builder(this);
        }
        nm.notify(notificationId++, builder.setSmallIcon(R.drawable.ws_launcher).setContentTitle(topic)
                .setContentText(text).setContentIntent(pending).setAutoCancel(true).build());
        sendBroadcast(new Intent(intentName).setPackage(getPackageName())
                .putExtra("topic", topic).putExtra("message", text));
    }

    @Override
    public void connectionLost(Throwable cause) {
        Log.w("MqttService", "connection lost", cause);
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        // The client reconnects by itself on a clean session, so the topics are subscribed again.
        if (reconnect) handler.post(() -> {
            for (String topic : topics) subscribe(topic);
        });
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    @Override
    public void onDestroy() {
        try {
            if (client != null) {
                if (client.isConnected()) client.disconnect();
                client.close();
            }
        } catch (MqttException e) {
            Log.w("MqttService", "disconnect", e);
        }
        worker.quit();
        super.onDestroy();
    }
}
