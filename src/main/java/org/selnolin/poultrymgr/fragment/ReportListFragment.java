/*
 * Presents five report cards and opens the matching report activity when one is tapped. All five
 * cards share this fragment as their click listener, and onClick picks the activity by view id.
 * Reports start with plain startActivity, so no result comes back and the inherited
 * onActivityResult stays empty.
 */
package org.selnolin.poultrymgr.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.reports.EggMovementReportActivity;
import org.selnolin.poultrymgr.activity.reports.FeedingReportActivity;
import org.selnolin.poultrymgr.activity.reports.FinancialReportActivity;
import org.selnolin.poultrymgr.activity.reports.HealthReportActivity;
import org.selnolin.poultrymgr.activity.reports.StockBookReportActivity;

public class ReportListFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerForActivityResult();
        setHasOptionsMenu(true);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report_view, container, false);
        // Every card uses the same listener, so a new card needs both a line here and a branch in
        // onClick.
        view.findViewById(R.id.inventory_card).setOnClickListener(this);
        view.findViewById(R.id.finance_card).setOnClickListener(this);
        view.findViewById(R.id.feeding_card).setOnClickListener(this);
        view.findViewById(R.id.health_card).setOnClickListener(this);
        view.findViewById(R.id.egg_movement_card).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // The checks are separate ifs, but the ids are distinct, so at most one matches. A click
        // on any other view does nothing.
        int viewId = v.getId();
        if (viewId == R.id.inventory_card) {
            Intent intent = new Intent(requireActivity(), StockBookReportActivity.class);
            startActivity(intent);
        }

        if (viewId == R.id.finance_card) {
            Intent intent = new Intent(requireActivity(), FinancialReportActivity.class);
            startActivity(intent);
        }

        if (viewId == R.id.feeding_card) {
            Intent intent = new Intent(requireActivity(), FeedingReportActivity.class);
            startActivity(intent);
        }

        if (viewId == R.id.health_card) {
            Intent intent = new Intent(requireActivity(), HealthReportActivity.class);
            startActivity(intent);
        }

        if (viewId == R.id.egg_movement_card) {
            Intent intent = new Intent(requireActivity(), EggMovementReportActivity.class);
            startActivity(intent);
        }
    }
}
