/*
 * Gives fragments a request-code result API on top of the AndroidX result launcher. A subclass
 * registers the launcher while being created and then calls startActivityForResult(code, intent).
 * When the launched activity finishes, the launcher's callback passes the data, the stored code
 * and the result code to the overridable onActivityResult.
 */
package org.selnolin.poultrymgr.fragment;

import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {
    /**
     * Holds the code of the launch that is waiting for a result, or -1 when none is pending. Only
     * one code is held, so a second launch before the first returns overwrites it.
     */
    private int requestCode = -1;
    private ActivityResultLauncher<Intent> resultHandler = null;

    /**
     * Registers the launcher that forwards activity results to {@link #onActivityResult(Intent, int, int)}.
     */
    protected void registerForActivityResult() {
        resultHandler = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    BaseFragment.this.onActivityResult(result.getData(), requestCode, result.getResultCode());
                    requestCode = -1;
                });
    }

    protected void startActivityForResult(int requestCode, Intent intent) {
        this.requestCode = requestCode;
        if (resultHandler != null) {
            resultHandler.launch(intent);
        } else {
            // Without a registered launcher the activity still starts, but no result ever reaches
            // onActivityResult.
            startActivity(intent);
        }
    }

    protected void onActivityResult(Intent data, int requestCode, int resultCode) {
    }
}
