/*
 * Checks that RecognitionResultAnalyzer returns a gesture only on the fourth close hit of one
 * type, then counts afresh, and never for hits 20 pixels apart.
 */
package com.belveza.yeeplane.activity.fpvHT.cv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.opencv.core.Point;

import java.util.Collections;
import java.util.List;

public class RecognitionResultAnalyzerTest {
    /**
     * Builds a one-item frame result with only a type and a point; the other two arguments stay
     * null.
     */
    private static List<HandRecognizer.RecognitionResult> hit(int type, double x, double y) {
        return Collections.singletonList(new HandRecognizer.RecognitionResult(type, null, new Point(x, y), null));
    }

    @Test
    public void aGestureIsConfirmedAfterThreeHitsNearOnePlace() {
        RecognitionResultAnalyzer analyzer = new RecognitionResultAnalyzer();
        for (int i = 0; i < 3; i++) {
            assertTrue(analyzer.updateAndAnalyze(hit(2, 100 + i, 50)).isEmpty());
        }
        // The fourth hit, at (103, 52), lies near the first three at x 100 to 102, so type 2 comes
        // back.
        assertEquals(2, analyzer.updateAndAnalyze(hit(2, 103, 52)).get(0).type);
        // Confirming clears the history, and hits far apart never add up.
        assertTrue(analyzer.updateAndAnalyze(hit(2, 100, 50)).isEmpty());
        for (int i = 0; i < 4; i++) {
            assertTrue(analyzer.updateAndAnalyze(hit(1, 100 + 20 * i, 50)).isEmpty());
        }
    }
}
