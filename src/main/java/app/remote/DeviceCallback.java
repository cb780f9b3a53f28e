/*
 * Declares callbacks to set, read and refresh an integer device level.
 */
package app.remote;

public interface DeviceCallback {
    void setLevel(int level);
    int getLevel();
    void refresh();
}
