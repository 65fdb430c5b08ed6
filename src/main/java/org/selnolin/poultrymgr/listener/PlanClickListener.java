/*
 * Single-method listener receiving the clicked View and its integer position.
 */
package org.selnolin.poultrymgr.listener;

import android.view.View;

public interface PlanClickListener {
    void onPlanClicked(View v, int position);
}
