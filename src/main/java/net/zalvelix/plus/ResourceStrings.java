package net.zalvelix.plus;

import android.content.Context;

/**
 * Looks up the app's string resource named by a device type code (for example "A013"), giving
 * "" when the code has none. Callers treat "" as an unknown code.
 */
public class ResourceStrings {

    public static String get(String name) {
        Context context = wiflyhome.getAppContext();
        if (context == null || name == null || name.length() == 0) {
            return "";
        }
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }
}
