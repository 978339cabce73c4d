/*
 * Opens the HT help page and checks the text it shows and that back closes it.
 */
package com.belveza.yeeplane.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.belveza.yeeplane.R;
import com.belveza.yeeplane.activity.fpvHT.activity.HTFPVHelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    @Test
    public void htHelpShowsItsPageAndBackCloses() {
        // Built as the subclass but typed as HelpActivity, so the text comes through the
        // overridden helpText().
        HelpActivity help = Robolectric.buildActivity(HTFPVHelpActivity.class).setup().get();
        // The shown text must equal the HT help string.
        assertEquals(help.getString(R.string.help_ht), ((TextView) help.findViewById(R.id.help_text)).getText().toString());
        // A click on back must finish the screen.
        help.findViewById(R.id.back).performClick();
        assertTrue(help.isFinishing());
    }
}
