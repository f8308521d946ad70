/*
 * Covers the path from the menu's help item to the help screen and on to the contact screen,
 * checks that every screen change slides in the expected direction, and checks that each link on
 * the contact screen starts the right intent. Screens are opened by taking the intent the previous
 * activity started and building the next activity from it.
 */
package com.alrelix.developer.sathyamscales;

import static com.alrelix.developer.sathyamscales.AppStarter.laterStart;
import static com.alrelix.developer.sathyamscales.AppStarter.menu;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpAndContactTest {

    /**
     * Takes the intent the activity started, checks that it targets the expected class with the
     * right-to-left slide, and builds that activity from the same intent.
     */
    private static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertEquals(R.anim.enter_from_right, shadowOf(from).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.exit_to_left, shadowOf(from).getPendingTransitionExitAnimationResourceId());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Clicking back must finish the activity with the left-to-right slide.
     */
    private static void assertClosesWithSlide(Activity activity) {
        activity.findViewById(R.id.imgbtn_back).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(R.anim.enter_from_left, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.exit_to_right, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
    }

    /**
     * Clicks the link of the line and returns the intent it starts.
     */
    private static Intent clickLink(Activity contact, int id, int linkStart) {
        // The line must hold exactly one clickable span starting at linkStart. Its onClick is
        // called directly, and the intent it starts is returned.
        TextView line = (TextView) contact.findViewById(id);
        Spanned text = (Spanned) line.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        assertEquals(linkStart, text.getSpanStart(spans[0]));
        spans[0].onClick(line);
        return shadowOf(contact).getNextStartedActivity();
    }

    @Test
    public void menuHelpItemOpensHelpWhichOpensContactUs() throws Exception {
        BluetoothReceiverActivity main = laterStart().get();
        menu(main, R.id.help);
        HelpActivity help = open(main, HelpActivity.class);

        help.findViewById(R.id.btn_contact_us).performClick();
        open(help, ContactUsActivity.class);
        // Help must still close with the slide after it has started the contact screen.
        assertClosesWithSlide(help);
    }

    @Test
    public void contactLinksStartBrowserEmailAndDialler() throws Exception {
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();

        Intent browser = clickLink(contact, R.id.tv_website, 0);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The website link opens a browser on the website string with an http prefix.
        assertEquals("http://" + contact.getString(R.string.website), browser.getDataString());

        // The email link starts a chooser that wraps a send intent. The test checks the recipient
        // array and that the subject is the app name.
        Intent chooser = clickLink(contact, R.id.tv_email2, 0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{contact.getString(R.string.email2)},
                email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(contact.getString(R.string.app_name), email.getStringExtra(Intent.EXTRA_SUBJECT));

        // On the contact line the link starts at offset 10, and clicking it opens the dialler.
        Intent dial = clickLink(contact, R.id.tv_contact, 10);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+910000000000", dial.getDataString());

        assertClosesWithSlide(contact);
    }
}
