/*
 * Shows contact details and turns the website, two e-mail and contact-number text views into
 * tappable links. makeLinksClickable wraps a view's text in a ClickableSpan, and a click picks its
 * action by the view's id. The website opens in a browser, an e-mail address starts an e-mail
 * chooser, and the contact line opens the dialer. onCreate sets the layout before initViews binds
 * the views, and both the on-screen back button and system back leave with a slide animation.
 */
package com.alrelix.developer.sathyamscales;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.a.a.aa;
import com.alrelix.developer.sathyamscales.utils.AppConstants;

/**
 * Shows the contact details with clickable website, e-mail and phone links.
 */
public class ContactUsActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageButton backButton;
    private TextView websiteView, addressView, email1View,
            email2View, contactView;

    /**
     * Each call creates its own span, so every linked view has its own pressed flag and its own
     * click handling.
     */
    private void makeLinksClickable(TextView textView) {

        String text = textView.getText().toString();
        SpannableString spannableString = new SpannableString(text);
        ClickableSpan clickableSpan = new ClickableSpan() {
            // Set on the first click and never cleared. From then on the link is drawn in the
            // accent color instead of blue, once the text is redrawn.
            boolean pressed = false;

            @Override
            public void onClick(View widget) {
                pressed = true;

                // The widget passed in is the TextView that holds the span, so its id decides the
                // action.
                switch (widget.getId()) {
                    case R.id.tv_website:
                        try {
                            String url = "http://" + websiteView.getText();
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            startActivity(i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.tv_email1:
                        try {
                            Intent emailIntent = new Intent(
                                    Intent.ACTION_SEND);
                            // message/rfc822 limits the chooser to apps that handle e-mail
                            // messages. The subject is the app name and the body is empty.
                            emailIntent.setType("message/rfc822");
                            emailIntent.putExtra(
                                    android.content.Intent.EXTRA_EMAIL,
                                    new String[]{email1View.getText()
                                            .toString()});
                            emailIntent
                                    .putExtra(
                                            android.content.Intent.EXTRA_SUBJECT,
                                            getString(R.string.app_name));
                            emailIntent
                                    .putExtra(
                                            android.content.Intent.EXTRA_TEXT,
                                            "");
                            startActivity(Intent.createChooser(emailIntent,
                                    "Send Email"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.tv_email2:
                        try {
                            Intent emailIntent = new Intent(
                                    Intent.ACTION_SEND);
                            // Same as the first address, but sent to the second view's text.
                            emailIntent.setType("message/rfc822");
                            emailIntent.putExtra(
                                    android.content.Intent.EXTRA_EMAIL,
                                    new String[]{email2View.getText()
                                            .toString()});
                            emailIntent
                                    .putExtra(
                                            android.content.Intent.EXTRA_SUBJECT,
                                            getString(R.string.app_name));
                            emailIntent
                                    .putExtra(
                                            android.content.Intent.EXTRA_TEXT,
                                            "");
                            startActivity(Intent.createChooser(emailIntent,
                                    "Send Email"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.tv_contact:
                        try {
                            // ACTION_DIAL only fills in the dialer; the user still places the
                            // call.
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:+910000000000"));
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Runs each time the link is drawn and picks the color from the pressed flag.
                ds.setColor(pressed ? ContextCompat.getColor(getActivity(),
                        R.color.colorAccent) : ContextCompat.getColor(getActivity(), R.color.blue));
                ds.setUnderlineText(true);
            }
        };
        // On the contact view the link starts at index 10; for example, a 24-character text is
        // linked from 10 to 24. If that text is shorter than 10 characters, setSpan throws, and
        // the catch in initViews prints the exception.
        if (textView == contactView)
            spannableString.setSpan(clickableSpan, 10, text.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        else
            spannableString.setSpan(clickableSpan, 0, text.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
        // LinkMovementMethod routes touches to the span's onClick. The transparent highlight hides
        // the selection tint while the link is pressed.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * Gives the span's anonymous class the activity, since this inside that class refers to the
     * span.
     */
    private Activity getActivity() {
        return this;
    }

    public void initViews() {
        // Any failure while binding is printed, and the views after the failing step stay unbound.
        try {
            backButton = findViewById(R.id.imgbtn_back);
            backButton.setOnClickListener(this);
            websiteView = findViewById(R.id.tv_website);
            makeLinksClickable(websiteView);
            // The address is shown as plain text, with no link.
            addressView = findViewById(R.id.tv_address);
            email1View = findViewById(R.id.tv_email1);
            makeLinksClickable(email1View);
            email2View = findViewById(R.id.tv_email2);
            makeLinksClickable(email2View);
            contactView = findViewById(R.id.tv_contact);
            makeLinksClickable(contactView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving slides this screen out to the right and brings the previous one in from the
        // left.
        super.onBackPressed();
        this.overridePendingTransition(R.anim.enter_from_left,
                R.anim.exit_to_right);
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                // The on-screen back button behaves exactly like system back, including the
                // animation.
                case R.id.imgbtn_back:
                    onBackPressed();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        aa.a(getApplication(), AppConstants.token);
        super.onCreate(savedInstanceState);

        // The layout must be set before initViews looks up views by id.
        setContentView(R.layout.activity_contact_us);

        initViews();
    }
}
