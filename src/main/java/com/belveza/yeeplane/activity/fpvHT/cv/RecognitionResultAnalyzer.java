/*
 * Filters raw per-frame hand detections so that a gesture counts only when it repeats near the
 * same spot. Each call ages stored palm centers and drops old ones. It then checks each new HI or
 * OK detection against the stored centers of the same type and stores the new center. When any
 * detection is confirmed, or after more than 3000 ms without a call, all stored centers are
 * cleared.
 */
package com.belveza.yeeplane.activity.fpvHT.cv;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.opencv.core.Point;

public class RecognitionResultAnalyzer {

    private List<Circle> possibleHiPosition;
    private List<Circle> possibleOkPosition;

    private final static int RECOGNITION_RANGE = 100;
    private final static int CONFIRM_TIME = 3;
    private final static int MAX_LIFE = CONFIRM_TIME * 2;

    private long lastUpdateTime = 0;

    RecognitionResultAnalyzer() {
        possibleHiPosition = new ArrayList<>();
        possibleOkPosition = new ArrayList<>();
    }

    List<HandRecognizer.RecognitionResult> updateAndAnalyze(List<HandRecognizer.RecognitionResult> raw) {
        long now = System.currentTimeMillis();
        if (now - lastUpdateTime > 3000) {
            reset();
        }

        lastUpdateTime = now;

        List<HandRecognizer.RecognitionResult> results = new ArrayList<>();

        // Aging happens before matching. A center stored in one call is matched against in the
        // next six calls and removed in the seventh, once its life passes MAX_LIFE 6.
        lifeCycle();

        for (HandRecognizer.RecognitionResult r : raw) {
            int cnt;
            switch (r.type) {
                case HandRecognizer.RecognitionResult.HI:
                    cnt = 0;
                    for (Circle c : possibleHiPosition) {
                        // distance returns the squared distance, so RECOGNITION_RANGE 100 accepts
                        // centers less than 10 units apart. A detection is confirmed once at least
                        // CONFIRM_TIME 3 stored centers of its type match.
                        if (distance(c.center, r.palmCenter) < RECOGNITION_RANGE) {
                            ++cnt;
                            if (cnt >= CONFIRM_TIME) {
                                results.add(r);
                            }
                        }
                    }
                    // The center is stored after matching, so a detection never matches itself,
                    // but a later detection of the same type in this same call can match it.
                    possibleHiPosition.add(new Circle(r.palmCenter));
                    break;

                case HandRecognizer.RecognitionResult.OK:
                    cnt = 0;
                    for (Circle c : possibleOkPosition) {
                        if (distance(c.center, r.palmCenter) < RECOGNITION_RANGE) {
                            ++cnt;
                            if (cnt >= CONFIRM_TIME) {
                                results.add(r);
                            }
                        }
                    }
                    possibleOkPosition.add(new Circle(r.palmCenter));
                    break;
            }
        }

        // Clearing after a confirmation means the next report of either type needs three fresh
        // nearby sightings.
        if (results.size() > 0) {
            reset();
        }

        return results;
    }

    private void lifeCycle() {
        Iterator<Circle> hiIter = possibleHiPosition.iterator();
        while (hiIter.hasNext()) {
            Circle c = hiIter.next();
            ++c.life;
            if (c.life > MAX_LIFE) {
                hiIter.remove();
            }
        }

        Iterator<Circle> okIter = possibleOkPosition.iterator();
        while (okIter.hasNext()) {
            Circle c = okIter.next();
            ++c.life;
            if (c.life > MAX_LIFE) {
                okIter.remove();
            }
        }
    }

    private int distance(Point p1, Point p2) {
        return (int) (((p1.x - p2.x) * (p1.x - p2.x)) + ((p1.y - p2.y) *
                (p1.y - p2.y)));
    }

    private void reset() {
        possibleHiPosition.clear();
        possibleOkPosition.clear();
    }

    private class Circle {
        Point center;
        int life;

        Circle(Point c) {
            center = c;
            life = 0;
        }
    }
}
