/*
 * Supplies the argument-free navigation action from the reports screen back to home, wrapped as
 * NavDirections.
 */
package org.selnolin.poultrymgr.fragment;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import org.selnolin.poultrymgr.R;

public class ReportListFragmentDirections {
  private ReportListFragmentDirections() {
  }

  public static NavDirections actionNavReportsToNavHome() {
    return new ActionOnlyNavDirections(R.id.action_nav_reports_to_nav_home);
  }
}
