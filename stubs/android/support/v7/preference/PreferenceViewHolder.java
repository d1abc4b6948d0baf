/*
 * Stand-in for the support library's PreferenceViewHolder, which no registry here serves: finds
 * views in a preference's bound view.
 */
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder {
    private final View itemView;

    PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
