/*
 * Takes the position picked in the duration dialog and applies it to the row whose serial was
 * captured when the label was tapped. It then shows the matching label text on that row and closes
 * the dialog.
 */
package app.remote;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import net.zalvelix.plus.R;

class DurationItemClickListener implements AdapterView.OnItemClickListener {
    final DurationClickListener clickListener;
    final Integer tag;
    final TextView durationView;

    DurationItemClickListener(DurationClickListener clickListener, Integer tag, TextView durationView) {
        this.clickListener = clickListener;
        this.tag = tag;
        this.durationView = durationView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
        // Positions above 13 change nothing, and the dialog is only closed.
        if (position <= 13) {
            clickListener.applyDuration(tag, position);
            String value =
                    SwitchListView.getContext(clickListener.adapter.list)
                            .getResources()
                            .getStringArray(R.array.VALVE_DURATION_STR)[position];
            durationView.setText(value);
        }

        clickListener.durationDialog.dismiss();
    }
}
