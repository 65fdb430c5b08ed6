package org.selnolin.poultrymgr.activity.base;

/**
 * For screens without cancel/delete/save buttons or a date input; their handlers do nothing.
 */
public abstract class BaseNoButtonsActivity extends BaseActivity {

    @Override
    protected void cancel() {
        // No buttons to handle
    }

    @Override
    protected void delete() {
        // No buttons to handle
    }

    @Override
    protected void save() {
        // No buttons to handle
    }

    @Override
    protected void showDateView() {
        // No date view to handle
    }
}
