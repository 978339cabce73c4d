/*
 * Stand-in for the speech engine (outside code that is not served for a JVM). There is no
 * microphone here: it keeps its listeners and its searches and hears nothing by itself.
 */
package edu.cmu.pocketsphinx;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpeechRecognizer {
    private final List<RecognitionListener> listeners = new ArrayList<>();
    private final Map<String, File> searches = new HashMap<>();
    private String search;

    SpeechRecognizer() {
    }

    public void addListener(RecognitionListener listener) {
        listeners.add(listener);
    }

    public void addNgramSearch(String name, File model) {
        searches.put(name, model);
    }

    /** Starts listening with a search that was added; false for an unknown one. */
    public boolean startListening(String name) {
        if (!searches.containsKey(name)) {
            return false;
        }
        search = name;
        return true;
    }

    public boolean stop() {
        // Unlike pocketsphinx's stop(), no final result reaches the listeners here.
        return cancel();
    }

    public boolean cancel() {
        boolean wasListening = search != null;
        search = null;
        return wasListening;
    }

    public void shutdown() {
        cancel();
        listeners.clear();
    }
}
