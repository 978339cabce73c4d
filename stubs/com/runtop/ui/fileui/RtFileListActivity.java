/*
 * Stand-in for the RT camera SDK's file screens (outside code that is not served): a plain list of
 * the files in one folder, on the phone or on the stand-in camera's SD card.
 */
package com.runtop.ui.fileui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class RtFileListActivity extends Activity {
    protected abstract List<String> files();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, files()));
        setContentView(list);
    }

    static List<String> filesIn(String folder) {
        String[] names = folder == null ? null : new File(folder).list();
        return names == null ? new ArrayList<String>() : Arrays.asList(names);
    }
}
