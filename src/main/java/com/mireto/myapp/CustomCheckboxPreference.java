/*
 * A checkbox preference whose row, once the parent has bound it, has its standard title view taken
 * out of single-line mode; all other behavior comes unchanged from CheckBoxPreference.
 */
package com.mireto.myapp;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Represents checkbox preference component in settings activity whose
 * title text may span multiple lines.
 */

public class CustomCheckboxPreference extends CheckBoxPreference {


	/*********************************
	 *				*
         * 	   CONSTRUCTORS		*
	 *				*
	 *********************************/


	/** {@inheritDoc} */
	public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
		// Each constructor passes its arguments straight to the matching CheckBoxPreference
		// constructor, so inflation from XML and style attributes behave as in the parent.
		super(context, attrs, defStyle, defStyleRes);
	}

	/** {@inheritDoc} */
	public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	/** {@inheritDoc} */
	public CustomCheckboxPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/** {@inheritDoc} */
	public CustomCheckboxPreference(final Context context) {
		super(context);
	}



	/*********************************
	 *				*
         * 	    OBSERVERS		*
	 *				*
	 *********************************/


	@Override
	public final void onBindViewHolder(final PreferenceViewHolder holder) {
		// The parent binds first, so the title text is already set before the view is changed.
		super.onBindViewHolder(holder);

		// Layouts without a title view are skipped.
		TextView title = (TextView)holder.findViewById(android.R.id.title);
		if (title != null) {
			// Turning single-line mode off lets a long title wrap onto further lines.
			title.setSingleLine(false);
		}
	}



}
