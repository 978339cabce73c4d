package com.belveza.yeeplane.activity.fpvHT.activity;

import com.belveza.yeeplane.R;
import com.belveza.yeeplane.activity.HelpActivity;

/**
 * Help page on the controls of the HT screen.
 */
public class HTFPVHelpActivity extends HelpActivity {
    /**
     * Only the page differs from HelpActivity.
     */
    @Override
    protected int helpText() {
        return R.string.help_ht;
    }
}
