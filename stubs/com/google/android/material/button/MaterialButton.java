// Stands in for Material Components' MaterialButton (com.google.android.material, not served here:
// no Google Maven). A plain Button: the app uses only View methods on it.
package com.google.android.material.button;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class MaterialButton extends Button {
    public MaterialButton(Context context) {
        super(context);
    }

    public MaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
