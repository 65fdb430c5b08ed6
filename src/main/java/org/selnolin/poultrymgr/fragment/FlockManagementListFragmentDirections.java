/*
 * Supplies the argument-free navigation action from the flock management screen to home, as
 * NavDirections.
 */
package org.selnolin.poultrymgr.fragment;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import org.selnolin.poultrymgr.R;

public class FlockManagementListFragmentDirections {
  private FlockManagementListFragmentDirections() {
  }

  public static NavDirections actionNavFlockManagementToNavHome() {
    return new ActionOnlyNavDirections(R.id.action_nav_flock_management_to_nav_home);
  }
}
