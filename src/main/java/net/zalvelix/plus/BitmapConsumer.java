/*
 * A callback that takes either a Bitmap or a command code with three arguments.
 */
package net.zalvelix.plus;

import android.graphics.Bitmap;

public interface BitmapConsumer {
    public void update(int cmd, Object arg0, int arg1, int arg2);
    public void consume(Bitmap bitmap);
}
