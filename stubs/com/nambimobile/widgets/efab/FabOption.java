/*
 * Stand-in for FabOption of the expandable-fab library (com.nambimobile.widgets.efab), which no
 * registry serves here. A plain button showing its icon and label, always visible, with no
 * expanding parent.
 */
package com.nambimobile.widgets.efab;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

public class FabOption extends ExtendedFloatingActionButton {
    public FabOption(Context context) {
        super(context);
    }

    public FabOption(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
