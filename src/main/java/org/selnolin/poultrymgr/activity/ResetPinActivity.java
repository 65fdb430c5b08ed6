/*
 * Lets the user set a new PIN after answering the stored security question. onCreate loads the
 * user record with key 1 through the DAO held by the application object, shows its question and
 * keeps its answer in a field. The save button runs resetPin, which checks the answer, then the
 * PIN length, then the confirmation. When all three pass, it rewrites record 1 with the new PIN
 * and the shown question and answer, then closes the screen.
 */
package org.selnolin.poultrymgr.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import es.dmoral.toasty.Toasty;

import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.database.AppUser;
import org.selnolin.poultrymgr.database.AppUserDao;
import org.selnolin.poultrymgr.service.SecurityService;
import org.selnolin.poultrymgr.utils.CustomUtils;
import org.selnolin.poultrymgr.utils.StringUtils;

public class ResetPinActivity extends AppCompatActivity {

    private EditText pinText;
    private EditText confirmPinText;
    private EditText securityQuestion;
    private EditText securityAnswer;

    /**
     * Answer read from record 1 in onCreate; resetPin compares the typed answer against it.
     */
    private String prefSecurityAnswer;
    private AppUserDao appUserDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((PoultryManagerApplication) getApplication()).cancelTimer();

        setContentView(R.layout.activity_pin_reset);

        initViews();
        // Focus starts on the answer field because the answer is the first thing resetPin checks.
        securityAnswer.requestFocus();

        appUserDao = ((PoultryManagerApplication)getApplicationContext()).getAppUserDao();

        // If no record exists, the question stays empty and prefSecurityAnswer stays null, so the
        // outcome of the answer check then depends on how StringUtils treats a null first
        // argument.
        AppUser appUser = appUserDao.load(1L);
        if(appUser != null) {
            securityQuestion.setText(appUser.getSecurityQuestion());
            prefSecurityAnswer = appUser.getSecurityAnswer();
        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.setDisplayShowTitleEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initViews(){

        pinText = findViewById(R.id.pin);
        confirmPinText = findViewById(R.id.confirm_pin);
        securityQuestion = findViewById(R.id.security_question);
        securityAnswer = findViewById(R.id.security_answer);

        // The layout's delete button has no role on this screen, so it is hidden instead of being
        // given a listener.
        findViewById(R.id.btn_delete).setVisibility(View.GONE);

        findViewById(R.id.btn_cancel).setOnClickListener(view -> {
            finish();
        });

        findViewById(R.id.btn_save).setOnClickListener(view -> {
            resetPin();
        });

        // Both PIN fields are masked with dots while keeping the default typeface.
        pinText.setTypeface(Typeface.DEFAULT);
        pinText.setTransformationMethod(PasswordTransformationMethod.getInstance());

        confirmPinText.setTypeface(Typeface.DEFAULT);
        confirmPinText.setTransformationMethod(PasswordTransformationMethod.getInstance());

    }

    /**
     * Each press shows at most one message, and each failed check moves focus to the field to
     * correct; later checks run only when earlier ones pass.
     */
    public void resetPin (){

        if(StringUtils.notEqualsIgnoreCase(prefSecurityAnswer, securityAnswer.getText().toString())){
            CustomUtils.showCustomAlert(ResetPinActivity.this, getString(R.string.header_reset_pin), getString(R.string.incorrect_security_answer), 0);
            securityAnswer.requestFocus();

        } else if(pinText.getText().toString().length() != 6){
            Toasty.warning(this, getString(R.string.pin_length_hint), Toast.LENGTH_SHORT, true).show();
            pinText.requestFocus();

        } else if(!confirmPinText.getText().toString().equals(pinText.getText().toString())){
            Toasty.error(ResetPinActivity.this, ResetPinActivity.this.getString(R.string.pin_no_match),Toast.LENGTH_SHORT,true).show();
            confirmPinText.requestFocus();

        } else {

            appUserDao = ((PoultryManagerApplication)getApplicationContext()).getAppUserDao();
            // insertOrReplace overwrites row 1, storing the question text currently shown and the
            // answer as typed, not the stored answer.
            appUserDao.insertOrReplace(SecurityService.hydrateAppUserObject(1L, pinText.getText().toString(), securityQuestion.getText().toString(), securityAnswer.getText().toString()));

            Toasty.success(ResetPinActivity.this, ResetPinActivity.this.getString(R.string.pin_reset_success), Toast.LENGTH_SHORT, true).show();

            finish();
        }

    }

}
