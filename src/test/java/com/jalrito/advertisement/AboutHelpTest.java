/*
 * Starts the About and Help activities under Robolectric and checks the text they show. About's
 * version line must equal the about_version format string filled with "1.0", and each activity's
 * action bar must carry its own title string.
 */
package com.jalrito.advertisement;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.jalrito.screenrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutHelpTest {

    @Test
    public void aboutNamesTheVersionAndHelpOpens() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        TextView version = about.findViewById(R.id.about_version);
        // The expected text comes from the same format resource, so the test still passes if the
        // wording changes and fails only if the version differs.
        assertEquals(about.getString(R.string.about_version, "1.0"), version.getText().toString());
        assertEquals(about.getString(R.string.about_title), about.getSupportActionBar().getTitle());

        Help help = Robolectric.buildActivity(Help.class).setup().get();
        assertEquals(help.getString(R.string.help_title), help.getSupportActionBar().getTitle());
    }
}
