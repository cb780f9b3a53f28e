/*
 * Callback receiving a type code, a source object and raw payload bytes.
 */
package net.zalvelix.plus;

public interface DataCallback {

    void onDataReceived(int type, Object source, byte[] payload);
}
