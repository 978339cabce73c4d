/*
 * Stand-in for the speech engine's asset copier (outside code that is not served for a JVM): the
 * app ships no speech models, so there is nothing to copy and the folder stays empty.
 */
package edu.cmu.pocketsphinx;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class Assets {
    private final File dir;

    public Assets(Context context) throws IOException {
        dir = new File(context.getFilesDir(), "sync");
    }

    public File syncAssets() throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return dir;
    }
}
