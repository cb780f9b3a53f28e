// Stands in for Material Components' MaterialButtonToggleGroup (com.google.android.material, not
// served here: no Google Maven). A LinearLayout of buttons with one checked at a time: check(id) or a
// click on a child checks it, marks it selected, and tells each listener of the button unchecked and
// of the one checked, as the real group does in single-selection mode.
package com.google.android.material.button;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.List;

public class MaterialButtonToggleGroup extends LinearLayout {
    public interface OnButtonCheckedListener {
        void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked);
    }

    private final List<OnButtonCheckedListener> listeners = new ArrayList<>();
    private int checkedId = View.NO_ID;

    public MaterialButtonToggleGroup(Context context) {
        super(context);
    }

    public MaterialButtonToggleGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        child.setOnClickListener(v -> check(v.getId()));
    }

    public void addOnButtonCheckedListener(OnButtonCheckedListener listener) {
        listeners.add(listener);
    }

    public void clearOnButtonCheckedListeners() {
        listeners.clear();
    }

    public int getCheckedButtonId() {
        return checkedId;
    }

    public void check(int id) {
        if (id == checkedId) {
            return;
        }
        int old = checkedId;
        checkedId = id;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(getChildAt(i).getId() == id);
        }
        for (OnButtonCheckedListener l : new ArrayList<>(listeners)) {
            if (old != View.NO_ID) {
                l.onButtonChecked(this, old, false);
            }
            l.onButtonChecked(this, id, true);
        }
    }
}
