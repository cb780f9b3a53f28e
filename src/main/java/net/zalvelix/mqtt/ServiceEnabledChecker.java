package net.zalvelix.mqtt;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether MqttService may be started: true unless the service component has been disabled.
 */
public class ServiceEnabledChecker {
    public static boolean isEnabled(Context context) {
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, MqttService.class))
                != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }
}
