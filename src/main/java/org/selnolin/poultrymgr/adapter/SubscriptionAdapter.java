/*
 * Shows purchasable subscription plans from a list of SkuDetails as single-choice rows, each with
 * a title, a price and a free-trial line. The adapter tracks the selected index itself. A tap
 * anywhere on a row reaches the holder's click handler, which calls back into itemCheckChanged
 * with that row's position. A full rebind then checks only the radio button at that index.
 * getSelectedItem lets the activity read the choice and returns null until a row has been tapped.
 */
package org.selnolin.poultrymgr.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

import org.joda.time.Period;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.SubscribeActivity;
import org.selnolin.poultrymgr.listener.PlanClickListener;
import org.selnolin.poultrymgr.utils.Constants;
import org.selnolin.poultrymgr.utils.StringUtils;

public class SubscriptionAdapter extends RecyclerView.Adapter<SubscriptionAdapter.MyViewHolder> {

    private final SubscribeActivity subscribeActivity;
    private final List<SkuDetails> skuDetailsList;
    /**
     * -1 means no plan has been chosen yet.
     */
    private int selectedPosition = -1;

    public SubscriptionAdapter(SubscribeActivity subscribeActivity, List<SkuDetails> purchaseList) {
        this.subscribeActivity = subscribeActivity;
        skuDetailsList = purchaseList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(subscribeActivity.getBaseContext()).inflate(R.layout.item_subscription_plan, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Set on every bind so recycled rows do not keep a stale check mark.
        holder.rbPlanSelect.setChecked(position == selectedPosition);
        SkuDetails skuDetails = skuDetailsList.get(position);
        holder.tvPlanDetails.setText(String.format("%s (%s)",
                Constants.getSKUTitle(skuDetails.getSku()),
                skuDetails.getPrice()));
        // The trial is parsed as an ISO-8601 period and turned into days, counting weeks as 7 and
        // months as 30; for example, P1M1W3D gives 30 + 7 + 3 = 40. An empty trial period leaves
        // 0.
        int freeTrialDays = 0;
        if(StringUtils.notIsEmpty(skuDetails.getFreeTrialPeriod())) {
            Period period = Period.parse(skuDetails.getFreeTrialPeriod());
            if (period.getDays() > 0) {
                freeTrialDays += period.getDays();
            }
            if (period.getWeeks() > 0) {
                freeTrialDays += period.getWeeks() * 7;
            }
            if (period.getMonths() > 0) {
                freeTrialDays += period.getMonths() * 30;
            }
        }
        // The day count with " days " appended fills the free_trials string, so a plan without a
        // trial reads as 0 days.
        holder.tvPlanDetailsMore.setText(holder.tvPlanDetails.getContext()
                .getString(R.string.free_trials, freeTrialDays + " days "));
        // A new listener is attached on each bind; the position it receives comes from
        // getAdapterPosition at click time, not the position bound here.
        holder.setPlanClickListener((view, position1) -> itemCheckChanged(position1));
    }

    @Override
    public int getItemCount() {
        return skuDetailsList.size();
    }

    /**
     * notifyDataSetChanged rebinds every row so that the previously checked button clears.
     */
    private void itemCheckChanged(Integer position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public SkuDetails getSelectedItem() {
        if (selectedPosition != -1) {
            return skuDetailsList.get(selectedPosition);
        }
        return null;
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tvPlanDetails;
        TextView tvPlanDetailsMore;
        RadioButton rbPlanSelect;
        PlanClickListener planClickListener;

        public void setPlanClickListener(PlanClickListener planClickListener) {
            this.planClickListener = planClickListener;
        }

        public MyViewHolder(View view) {
            super(view);
            tvPlanDetails = view.findViewById(R.id.plan_details);
            tvPlanDetailsMore = view.findViewById(R.id.plan_details_more);
            rbPlanSelect = view.findViewById(R.id.opt_plan);
            // The two text views, the radio button and the row itself share one handler, so
            // tapping any of them selects the plan.
            tvPlanDetails.setOnClickListener(this);
            tvPlanDetailsMore.setOnClickListener(this);
            rbPlanSelect.setOnClickListener(this);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // During layout changes getAdapterPosition can return RecyclerView.NO_POSITION (-1),
            // which itemCheckChanged stores as "nothing selected".
            planClickListener.onPlanClicked(v, getAdapterPosition());
        }
    }
}
