package com.alratix.owner;

import android.view.View;
import android.widget.CompoundButton;

/**
 * Checked-change listener that passes its five captured values, the button and the new checked
 * state to NativeBusinessActivity._lambda$referenceSettings$178.
 */
public final class NativeBusinessActivity$$ExternalSyntheticLambda132 implements CompoundButton.OnCheckedChangeListener {
    public final NativeBusinessActivity.FormEditor f$0;
    public final View f$1;
    public final boolean f$2;
    public final View f$3;
    public final boolean f$4;

    public NativeBusinessActivity$$ExternalSyntheticLambda132(NativeBusinessActivity.FormEditor formEditor, View firstView, boolean firstFlag, View secondView, boolean secondFlag) {
        this.f$0 = formEditor;
        this.f$1 = firstView;
        this.f$2 = firstFlag;
        this.f$3 = secondView;
        this.f$4 = secondFlag;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        NativeBusinessActivity._lambda$referenceSettings$178(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, compoundButton, isChecked);
    }
}
