/*
 * Lets the user type a comment and send the app's logs with it. A tap on send with a non-empty
 * comment hides the keyboard, shows the progress layout and queues ServiceSendLogs, passing the
 * comment and a result receiver. The service reports back through onReceiveResult on the main
 * thread. That method hides the progress layout again and turns the reported result type into a
 * snackbar message. The description text ends in a clickable privacy policy link, which opens an
 * activity whose class name comes from the SDK settings.
 */
package com.talvaria.android.vanguard.logging;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.talvaria.android.vanguard.R;
import com.talvaria.android.vanguard.base.JobIntentServiceBase;
import com.talvaria.android.wunelliutilities.TalvariaResultReceiver;

public class LogSenderActivity extends Activity implements TalvariaResultReceiver.ITalvariaResultReceiver {

    /**
     * Holds the user's comment; it is cleared only after a successful upload.
     */
    private EditText commentField;
    private LinearLayout progressLayout;
    private LinearLayout mainLayout;
    private TalvariaResultReceiver resultReceiver;
    /**
     * Holds the most recent work intent; each accepted send tap replaces it with a new one.
     */
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logsender);

        mainLayout = findViewById(R.id.logsender_main_layout);
        progressLayout = findViewById(R.id.logsender_progress_layout);
        commentField = findViewById(R.id.logsender_usercomment);

        // The handler runs on the main looper, so onReceiveResult can change views directly.
        resultReceiver = new TalvariaResultReceiver(new Handler(Looper.getMainLooper()));
        // Registers this activity as the receiver's callback; without it the service's results
        // would reach no code here.
        resultReceiver.setReceiver(this);

        ((LinearLayout) findViewById(R.id.logsender_send)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String comments = commentField.getText().toString();

                // An empty comment starts no upload and only shows the add_comment message. A
                // comment of only spaces passes this check, and the service then swaps it for its
                // fixed placeholder text.
                if (!comments.isEmpty()) {
                    hideKeyboard();

                    progressLayout.setVisibility(View.VISIBLE);

                    intent = new Intent();
                    // The receiver travels with the intent so that the service's results come back
                    // to onReceiveResult.
                    intent.putExtra("service_receiver", resultReceiver);
                    intent.putExtra(ServiceSendLogs.SERVICE_USER_COMMENTS, comments);

                    JobIntentServiceBase.enqueueWork(getApplicationContext(), intent, ServiceSendLogs.class);
                } else {
                    showMessage(getString(R.string.add_comment));
                }
            }
        });

        ((LinearLayout) findViewById(R.id.logsender_close)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        TextView description = findViewById(R.id.logsender_log_description);
        description.setMovementMethod(LinkMovementMethod.getInstance());
        description.setText(buildLogDescription(), TextView.BufferType.SPANNABLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing 0 and 0 turns off the transition animation as the activity leaves the
        // foreground.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        progressLayout.setVisibility(View.GONE);
        // Starts at -1, so a missing result bundle falls through to the something_went_wrong
        // message.
        int dataType = -1;

        if (resultData != null) {
            dataType = resultData.getInt("result_type_key");
        }

        // Only results carrying the service's code are handled. A result type with no case here,
        // such as -60 for a send already running, shows no message; the progress layout is still
        // hidden.
        if (resultCode == ServiceSendLogs.SERVICE_CODE) {
            switch (dataType) {
                case 1:
                    // Result type 1 means success: the comment is cleared and the user is thanked.
                    commentField.setText("");
                    showMessage(getString(R.string.thank_you_feedback));
                    break;

                case -55:
                    showMessage(getString(R.string.no_internet));
                    break;

                case -1:
                    showMessage(getString(R.string.something_went_wrong));
                    break;
            }
        }
    }

    /**
     * Builds the text "<log_description3> <privacy_policy>." with a ClickableSpan over only the
     * policy text. For example, base "See our " (8 chars) plus link "policy" (6 chars) gives a
     * span from 8 to 14, and the final "." lands at index 14, outside it.
     */
    private SpannableStringBuilder buildLogDescription() {
        String linkContent = getString(R.string.privacy_policy);
        String baseString = getString(R.string.log_description3) + " ";

        SpannableStringBuilder description = new SpannableStringBuilder(baseString);
        description.append(linkContent);
        description.setSpan(new ClickableSpan() {
            public void onClick(View widget) {
                Intent privacy = new Intent("android.intent.action.MAIN");
                // The target class name is read from the SDK settings and resolved inside this
                // app's own package. The extra names the HTML page that should be shown.
                privacy.setClassName(getApplicationContext().getPackageName(), SdkSettingUtil.getStringSetting(LogSenderActivity.this, SdkSetting.PRIVACY_POLICY_CLASS));
                privacy.putExtra("frag_tag_html_page_name_to_show", "privacy.htm");
                startActivity(privacy);
            }
        }, description.length() - linkContent.length(), description.length(), 0);

        // Appended after setSpan, so the full stop is not part of the link.
        description.append(".");

        return description;
    }

    private void showMessage(String message) {
        // Shows nothing if the main layout was not found, because the snackbar needs a view to
        // anchor to.
        if (mainLayout != null) {
            hideKeyboard();

            Snackbar.make(mainLayout, message, Snackbar.LENGTH_LONG).show();
        }
    }

    private void hideKeyboard() {
        // Hiding the soft keyboard needs the window token of the focused view; with no focused
        // view nothing is done.
        View view = this.getCurrentFocus();

        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }
}
