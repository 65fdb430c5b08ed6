/*
 * Shows backup entries, one string per row, as a localized label that says whether each backup was
 * automatic or manual and when it was taken. Each row also has a selection checkbox, shown only
 * while the shared CustomUtils.isItemDelete flag is set.
 */
package org.selnolin.poultrymgr.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.utils.CustomUtils;
import org.selnolin.poultrymgr.utils.DateUtils;
import org.selnolin.poultrymgr.utils.StringUtils;

public class FileAdapter extends ArrayAdapter<String> {
    public FileAdapter(Context context, int resource, List<String> files) {
        super(context, resource, files);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_portal_list_entry, parent, false);
        }

        String filename = getItem(position);

        if (filename != null) {
            // Each entry must hold a colon, with the timestamp text before it and the kind after
            // it. For "x:AUTO", fileData[1] is "AUTO", which matches "auto" ignoring case; an
            // entry with no colon makes fileData[1] throw.
            String[] fileData = filename.split(":");

            TextView tvFilename = view.findViewById(R.id.file);
            CheckBox checkBox = view.findViewById(R.id.select);

            // Whatever StringUtils.right returns for 15 must parse as a long, or parseLong throws
            // NumberFormatException.
            long timestamp = Long.parseLong(StringUtils.right(fileData[0], 15));

            if (tvFilename != null) {
                if (StringUtils.equalsIgnoreCase(fileData[1], "auto"))
                    tvFilename.setText(getContext().getString(R.string.general_backup_date, getContext().getString(R.string.general_auto), DateUtils.getFormattedTimeStampAsString(timestamp)));
                else
                    tvFilename.setText(getContext().getString(R.string.general_backup_date, getContext().getString(R.string.general_manual), DateUtils.getFormattedTimeStampAsString(timestamp)));
            }

            // INVISIBLE keeps the checkbox's space, so row text does not shift when delete mode
            // toggles.
            if (CustomUtils.isItemDelete)
                checkBox.setVisibility(View.VISIBLE);
            else
                checkBox.setVisibility(View.INVISIBLE);
        }

        return view;
    }
}
