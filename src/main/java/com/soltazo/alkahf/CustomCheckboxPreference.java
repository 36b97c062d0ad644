/*
 * Checkbox preference whose title text can span several lines. Each constructor only passes its
 * arguments to the matching CheckBoxPreference constructor. The change is applied every time the
 * preference is bound to a view holder.
 */
package com.soltazo.alkahf;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Allow the title to wrap over several lines
        TextView textView = (TextView) holder.findViewById(android.R.id.title);
        // The bound layout may have no view with the title id, so that case is skipped.
        if (textView != null) {
            textView.setSingleLine(false);
        }
    }
}
