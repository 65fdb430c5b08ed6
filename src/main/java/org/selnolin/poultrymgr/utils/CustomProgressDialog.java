/*
 * Builds a cancelable alert dialog that shows an indeterminate spinner beside a title, and shrinks
 * the dialog window to fit that content when it is shown. The dialog field is set only by build,
 * so build must run before show, isShowing or dismiss; calling any of those first finds a null
 * dialog.
 */
package org.selnolin.poultrymgr.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class CustomProgressDialog {
    private final Context ctx;
    private AlertDialog dialog;

    public CustomProgressDialog(Context ctx){
        this.ctx = ctx;
    }

    public void build(String title){
        createDialog(title);
    }

    public void show(){
        // The window attributes are changed only after the dialog is shown. The current attributes
        // are copied and only width and height are overridden to wrap content, so the dialog is no
        // wider than the spinner and title.
        dialog.show();
        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(layoutParams);
        }
    }

    private void createDialog(String dialogTitle){
        LinearLayout linearLayout = new LinearLayout(ctx);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setPadding(30, 30, 30, 30);
        linearLayout.setGravity(Gravity.CENTER);
        // This one params object is shared by the row and the spinner, so both are centred and
        // sized to their content.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        linearLayout.setLayoutParams(layoutParams);

        ProgressBar progressBar = new ProgressBar(ctx);
        progressBar.setIndeterminate(true);
        // Padding values are in pixels; the right padding of 30 is the gap between the spinner and
        // the title.
        progressBar.setPadding(0, 0, 30, 0);
        progressBar.setLayoutParams(layoutParams);

        LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleLayoutParams.gravity = Gravity.CENTER;
        TextView tvTitle = new TextView(ctx);
        tvTitle.setText(dialogTitle);
        tvTitle.setLayoutParams(titleLayoutParams);

        linearLayout.addView(progressBar);
        linearLayout.addView(tvTitle);

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        // Cancelable, so the user can close it with the back key without dismiss being called.
        builder.setCancelable(true);
        builder.setView(linearLayout);

        dialog = builder.create();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
