package net.zalvelix.plus;

import android.content.Context;

import java.util.List;

/**
 * Device rows with a name and a type line, as TwoStringAdapter shows them. types must be at
 * least as long as names.
 */
public class ItemAdapter extends TwoStringAdapter {

    public ItemAdapter(Context context, List<String> names, List<String> types) {
        super(context, names, types);
    }
}
