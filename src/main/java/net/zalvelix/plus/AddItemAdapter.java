package net.zalvelix.plus;

import android.content.Context;

import java.util.List;

/**
 * The "add" rows of the settings screens (add by QR code, by hand, by training...): one label
 * per row, as OneStringAdapter shows them.
 */
public class AddItemAdapter extends OneStringAdapter {

    public AddItemAdapter(Context context, List<String> items) {
        super(context, items);
    }
}
