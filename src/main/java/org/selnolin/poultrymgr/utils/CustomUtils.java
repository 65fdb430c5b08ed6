/*
 * Static helpers used from activities: alert dialogs whose icon or buttons depend on the case, a
 * check for an active network, the saved weight unit, and a test of whether a text field holds a
 * decimal number. Each method takes the Context it needs and uses none of the class's state, apart
 * from the two public static fields that callers share.
 */
package org.selnolin.poultrymgr.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.util.List;

import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.FlockReductionListActivity;
import org.selnolin.poultrymgr.activity.SubscribeActivity;

public class CustomUtils {
    public static List<String> defaultItemCategoryList;
    public static boolean isItemDelete;

    public static void showCustomAlert(Context mContext, String title, String message, int alertType) {

        AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();

        // Constants.ACTION_ERROR and ACTION_FAIL are both 0, so either one gets the fail icon.
        // ACTION_SUCCESS (1) gets the success icon, and ACTION_WARN (2) or any other value falls
        // through to the warn icon.
        switch (alertType) {
            case Constants.ACTION_ERROR:
                alertDialog.setIcon(ContextCompat.getDrawable(mContext, R.drawable.fail));
                break;
            case Constants.ACTION_SUCCESS:
                alertDialog.setIcon(ContextCompat.getDrawable(mContext, R.drawable.success));
                break;
            default:
                alertDialog.setIcon(ContextCompat.getDrawable(mContext, R.drawable.warn));

        }
        // The single OK button only dismisses; the alert starts no follow-up action.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(R.string.ok), (dialog, id) -> dialog.dismiss());
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.show();
    }

    public static void invalidReductionAlertDialog(final Context mContext, final Long flockId) {

        AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();

        alertDialog.setIcon(ContextCompat.getDrawable(mContext, R.drawable.warn));
        // Update opens the reduction list for the given flock, passing its id as the Flock_Header
        // extra.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,mContext.getString(R.string.general_update),(dialog, id) -> {
            Intent intent = new Intent(mContext, FlockReductionListActivity.class);
            intent.putExtra("Flock_Header", flockId);
            mContext.startActivity(intent);
        });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.not_now), (dialog, id) -> dialog.dismiss());
        alertDialog.setTitle(mContext.getString(R.string.error_old_reduction));
        alertDialog.setMessage(mContext.getString(R.string.error_old_reduction_info));
        alertDialog.show();

    }

    public static void subscriptionAlertDialog(Context mContext) {

        AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();

        alertDialog.setIcon(ContextCompat.getDrawable(mContext, R.drawable.warn));
        // Subscribe starts SubscribeActivity; Not now only dismisses.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,mContext.getString(R.string.subscribe_short),(dialog, id) -> {
            mContext.startActivity(new Intent(mContext, SubscribeActivity.class));
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.not_now), (dialog, id) -> dialog.dismiss());
        alertDialog.setTitle(mContext.getString(R.string.header_subscription));
        alertDialog.setMessage(mContext.getString(R.string.general_not_subscribed));
        alertDialog.show();

    }

    public static boolean isConnected(Context mContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // From API 23 (M) onward, the active Network and its capabilities are checked; older
        // releases fall back to NetworkInfo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // on versions 23 and newer
            Network network = connectivityManager.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                // Connected means the active network has a Wi-Fi, cellular, Bluetooth or Ethernet
                // transport. Null capabilities, or a network with none of these four transports,
                // returns false. No check is made that the network actually reaches the internet.
                return networkCapabilities != null
                        && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
                        || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
            }
        } else {
            // on versions older than 23
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // Same as networkInfo != null && networkInfo.isConnected().
            return !(networkInfo == null || !networkInfo.isConnected());
        }

        // Reached only on API 23 and newer when there is no active network.
        return false;
    }

    public static String getWeightUnits(Context ctx){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Falls back to the kilograms string resource when no unit has been saved.
        return sharedPreferences.getString(ctx.getString(R.string.preference_weight_units), ctx.getString(R.string.general_unit_kgs));
    }

    /**
     * Checks if a string can be converted to a double
     * @param editText to check
     * @return boolean; true if value is not a decimal
     */
    public static boolean isNotValidNumberDecimal(EditText editText) {

        // Commas are stripped first, so "1,250.5" parses as 1250.5 and the method returns false.
        // "abc" or an empty field throws and returns true, so true means the number is invalid.
        try {
            Double.parseDouble(editText.getText().toString().replaceAll(",", ""));
        } catch (NumberFormatException ex) {
            return true;
        }

        return false;

    }
}
