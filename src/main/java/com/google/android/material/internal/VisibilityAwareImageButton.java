/*
 * ImageButton that keeps the visibility last set by callers apart from its actual visibility.
 * Internal code can show or hide it with fromUser false, and getUserSetVisibility still returns
 * the caller's choice.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class VisibilityAwareImageButton extends ImageButton {
    private int userSetVisibility;

    public VisibilityAwareImageButton(Context context) {
        this(context, null);
    }

    public VisibilityAwareImageButton(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public VisibilityAwareImageButton(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        // Starts from the visibility the view was created with.
        this.userSetVisibility = getVisibility();
    }

    /**
     * Example: setVisibility(GONE) records GONE. A later internalSetVisibility(VISIBLE, false)
     * shows the button, yet getUserSetVisibility still returns GONE.
     */
    public final void internalSetVisibility(int visibility, boolean fromUser) {
        super.setVisibility(visibility);
        if (fromUser) {
            this.userSetVisibility = visibility;
        }
    }

    public final int getUserSetVisibility() {
        return this.userSetVisibility;
    }

    @Override
    public void setVisibility(int visibility) {
        internalSetVisibility(visibility, true);
    }
}
