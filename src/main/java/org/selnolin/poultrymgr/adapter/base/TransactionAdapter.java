/*
 * Renders Transaction entries as list rows, either sales or expenses depending on a flag fixed at
 * construction. getView reuses each row's ViewHolder through the view tag and reads the row's Sale
 * or Expense record. It then looks up the flock, item, party and payment method through the
 * application's DAOs and fills the holder. When a lookup loads nothing, the flock falls back to
 * the "entire farm" string and the other fields to empty text. Amounts and the running subtotal
 * are formatted with a DecimalFormat that getView rebuilds before any holder setter reads it.
 */
package org.selnolin.poultrymgr.adapter.base;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.google.android.material.chip.Chip;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.adapter.ListAdapter;
import org.selnolin.poultrymgr.database.Expense;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.database.Item;
import org.selnolin.poultrymgr.database.Party;
import org.selnolin.poultrymgr.database.Sale;
import org.selnolin.poultrymgr.model.Transaction;
import org.selnolin.poultrymgr.utils.DateUtils;

public abstract class TransactionAdapter extends ListAdapter<Transaction> {

    /**
     * Assigned in getView before the holder setters run, and those setters read it, so they depend
     * on getView having run first.
     */
    private DecimalFormat decimalFormat;
    /**
     * Chooses whether getView reads getSale or getExpense from each Transaction. It also picks the
     * strip colour, the amount colour and the Customer or Vendor label.
     */
    private final boolean isSale;
    protected BackgroundListQueryTaskListener backgroundListQueryTaskListener;

    public TransactionAdapter(@NonNull Context context, int resource, boolean isSale) {
        super(context, resource);
        this.isSale = isSale;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        TransactionAdapter.ViewHolder holder;
        // The first use inflates the layout and stores its holder as the tag. A reused view is
        // assumed to carry a TransactionAdapter.ViewHolder tag from an earlier call.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_trans_list_entry, parent, false);
            // Configure the view holder
            holder = new TransactionAdapter.ViewHolder(convertView);
            convertView.setTag(holder);

        } else {
            holder = (TransactionAdapter.ViewHolder) convertView.getTag();
        }
        // With pattern ###,###.00 under an "en" locale, 1234.5 formats as "1,234.50". Because no
        // integer digit is required, 0.5 formats as ".50".
        decimalFormat =
                (DecimalFormat) NumberFormat.getNumberInstance(new Locale("en", "UK"));
        decimalFormat.applyPattern("###,###.00");

        if (isSale) {
            Sale s = getItem(position).getSale();
            holder.setTransDate(s.getSaleDate());
            holder.setTransAmount(s.getSaleAmount());
            FlockHeader fl = ((PoultryManagerApplication) getContext().getApplicationContext()).getFlockHeaderDao()
                    .load(s.getFlock());
            Item itm = ((PoultryManagerApplication) getContext().getApplicationContext()).getItemDao()
                    .load(s.getSaleItem());
            // In %1s and %2s the digits are minimum widths, not argument indexes, so the two
            // values fill in order, for example "Layers A - Eggs".
            holder.setTransItem(String.format(Locale.getDefault(), "%1s - %2s",
                    fl != null ? fl.getFlockName() :
                            getContext().getApplicationContext().getString(R.string.general_entire_farm),
                    itm != null ? itm.getItemName() : ""));
            Party p = ((PoultryManagerApplication) getContext().getApplicationContext()).getPartyDao()
                    .load(s.getCustomerId());
            holder.setTransEntity(p != null ? p.getName() : "");
            Item pm = ((PoultryManagerApplication) getContext().getApplicationContext()).getItemDao()
                    .load(s.getPaymentMethod());
            holder.setTransType(pm != null ? pm.getItemName() : "");
        } else {
            Expense e = getItem(position).getExpense();
            holder.setTransDate(e.getExpDate());
            // Other expenses are added to the main amount when present. For example, amount 100
            // with other 15 shows 115, and a null other shows 100.
            holder.setTransAmount((e.getExpOtherExp() != null) ? e.getExpOtherExp() + e.getExpAmount() :
                    e.getExpAmount());
            FlockHeader fl = ((PoultryManagerApplication) getContext().getApplicationContext()).getFlockHeaderDao()
                    .load(e.getFlock());
            Item itm = ((PoultryManagerApplication) getContext().getApplicationContext()).getItemDao()
                    .load(e.getExpItem());
            holder.setTransItem(String.format(Locale.getDefault(), "%1s - %2s",
                    fl != null ? fl.getFlockName() :
                            getContext().getApplicationContext().getString(R.string.general_entire_farm),
                    itm != null ? itm.getItemName() : ""));
            Party p = ((PoultryManagerApplication) getContext().getApplicationContext()).getPartyDao()
                    .load(e.getVendorId());
            holder.setTransEntity(p != null ? p.getName() : "");
            Item pm = ((PoultryManagerApplication) getContext().getApplicationContext()).getItemDao()
                    .load(e.getPaymentMethod());
            holder.setTransType(pm != null ? pm.getItemName() : "");
        }
        // The running total column shows the subtotal already carried by the Transaction; it is
        // not computed here.
        holder.setRunningTotal(getItem(position).getSubTotal());
        return convertView;
    }

    public void setBackgroundListQueryTaskListener(final BackgroundListQueryTaskListener backgroundListQueryTaskListener) {
        this.backgroundListQueryTaskListener = backgroundListQueryTaskListener;
    }

    /**
     * Declared as an inner class rather than static, so it can read the adapter's isSale,
     * decimalFormat and getContext().
     */
    public class ViewHolder {
        private final Chip tvTransDate;
        private final TextView tvTransAmount;
        private final TextView tvRunningTotal;
        private final TextView tvTransItem;
        private final TextView tvTransEntity;
        private final TextView tvTransType;

        public ViewHolder(View listItemView) {
            View leadStrip = listItemView.findViewById(R.id.lead_color_strip);
            tvTransDate = listItemView.findViewById(R.id.trans_date);
            tvTransAmount = listItemView.findViewById(R.id.trans_amount);
            tvRunningTotal = listItemView.findViewById(R.id.running_total);
            tvTransItem = listItemView.findViewById(R.id.trans_item);
            tvTransEntity = listItemView.findViewById(R.id.trans_entity);
            tvTransType = listItemView.findViewById(R.id.trans_type);
            // The strip is tinted once per inflated view, green for sales and orange-red for
            // expenses. Since isSale never changes for an adapter, reused views stay correct.
            leadStrip.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(),
                    isSale ? R.color.Green : R.color.OrangeRed)));
        }

        void setTransDate(Long date) {
            tvTransDate.setText(DateUtils.parseDBToUI(date, false));
        }

        void setTransAmount(Double amount) {
            tvTransAmount.setText(decimalFormat.format(amount));
            // Only sale rows set a text colour, and expense rows keep the layout's colour. Every
            // row in one adapter takes the same branch, so no reset is needed.
            if (isSale)
                tvTransAmount.setTextColor(ContextCompat.getColor(getContext(), R.color.Green));
        }

        void setRunningTotal(Double amount) {
            tvRunningTotal.setText(decimalFormat.format(amount));
        }

        void setTransItem(String itemDetails) {
            tvTransItem.setText(itemDetails);
        }

        void setTransEntity(String entity) {
            // The label is bolded through HTML, and the entity text follows it after a colon and a
            // space.
            tvTransEntity.setText(HtmlCompat.fromHtml(
                    "<b>" + (isSale ? getContext().getString(R.string.general_customer) : getContext()
                            .getString(R.string.general_vendor)) + ":</b> " + entity,
                    HtmlCompat.FROM_HTML_MODE_COMPACT));
        }

        void setTransType(String transType) {
            tvTransType.setText(transType);
        }

    }
}
