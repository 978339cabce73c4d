/*
 * Detects open-hand gestures in a bitmap from skin colour and contour geometry.
 * recognizeInHSVSpace turns the bitmap into a binary skin mask with skinDetect, extracts contours
 * and keeps the large, mostly solid ones through filterContours. For each kept contour it locates
 * the palm circle with findPalm, decides which side holds the wrist, takes fingertip candidates
 * from convex hull points and confirms them with convexity defects. classify turns the confirmed
 * tips into HI or OK, and each recognized hand is returned with its palm center and bounding box.
 * The static helpers share no state, and debug shapes are drawn onto the working Mat along the
 * way.
 */
package com.belveza.yeeplane.activity.fpvHT.cv;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfInt4;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class HandRecognizer {
	/**
	 * Outcome for one hand: type holds one of the three constants, palmCenter is in full-image
	 * pixel coordinates and bounding is the contour's axis-aligned box; the recognizer fills
	 * markedResult with null.
	 */
	public static class RecognitionResult {
		public static final int UNKNOWN = 0;
		public static final int HI = 1;
		public static final int OK = 2;
		public int type;
		public Bitmap markedResult;
		public Point palmCenter;
		public Rect bounding;

		public RecognitionResult(int type, Bitmap markedResult, Point palmCenter, Rect bounding) {
			this.type = type;
			this.markedResult = markedResult;
			this.palmCenter = palmCenter;
			this.bounding = bounding;
		}

		/**
		 * Carries UNKNOWN with every other field null.
		 */
		public static RecognitionResult newFailResult() {
			return new RecognitionResult(UNKNOWN, null, null, null);
		}
	}

	/**
	 * Same values as the signs pointPolygonTest returns without measuring distance: positive
	 * inside, zero on the contour, negative outside; IDLE marks a walk that has not yet sampled a
	 * pixel.
	 */
	private static final int INSIDE = 1;
	private static final int ON = 0;
	private static final int OUTSIDE = -1;
	private static final int IDLE = -2;

	private static final double FINGER_THRESHOLD = Math.PI * 100 / 180;
	private static final double FINGER_THRESHOLD_REV = Math.PI * 80 / 180;
	/**
	 * Radians: 6 and 354 degrees, so an angle change counts only when it is not near zero once
	 * wrap-around at 360 degrees is allowed for.
	 */
	private static final double BUNCH_THRESHOLD = Math.PI * 6 / 180;
	private static final double BUNCH_THRESHOLD_REV = Math.PI * 354 / 180;
	/**
	 * Contours must cover more than 1% of the image, e.g. more than 3072 square pixels for a
	 * 640x480 frame.
	 */
	private static final double CONTOUR_AREA_RATIO_THD = 0.01;
	/**
	 * A contour with holes is kept only while its direct children's summed area stays below a
	 * quarter of its own.
	 */
	private static final double CONTOUR_HOLLOW_AREA_RATIO_THD = 0.25;
	/**
	 * Half-side of the square walked around each palm candidate, as a multiple of its radius.
	 */
	private static final double PALM_FILTER_RADIUS_MULTIPLIER = 1.6;

	/**
	 * idx indexes the contour point array, fixedIdx is that index shifted so the first tip in
	 * angle order becomes 0, and angle is measured from wristMid relative to the finger direction.
	 */
	private static class FingerTip {
		Point point;
		int idx;
		int fixedIdx;
		double angle;

		FingerTip(Point p, int i, double a) {
			point = p;
			idx = i;
			angle = a;
		}
	}

	/**
	 * Inscribed circle of a contour; x and y are relative to the contour's bounding box, not the
	 * image.
	 */
	private static class Palm {
		int x, y;
		float radius;

		Palm(int x, int y, float r) {
			this.x = x;
			this.y = y;
			radius = r;
		}
	}

	/**
	 * One convexity defect as contour indices plus OpenCV's fixed-point depth; fixedDefectPointIdx
	 * uses the same shift as FingerTip.fixedIdx so the two can be compared.
	 */
	private static class DefectPoint {
		int startPointIdx;
		int endPointIdx;
		int defectPointIdx;
		int fixedDefectPointIdx;
		int distance;

		DefectPoint(int s, int e, int dpi, int d) {
			startPointIdx = s;
			endPointIdx = e;
			defectPointIdx = dpi;
			distance = d;
		}
	}

	/**
	 * Looks for hand gestures in the given image.
	 * 
	 * @param img the image to search
	 * @return one result for every recognized hand
	 */
	public static List<RecognitionResult> recognizeInHSVSpace(Bitmap img) {
		List<RecognitionResult> results = new ArrayList<RecognitionResult>();
		Mat rawMat = new Mat();
		Utils.bitmapToMat(img, rawMat);
		int width = rawMat.cols();
		int height = rawMat.rows();

		Mat mb = skinDetect(rawMat);
		double refArea = rawMat.size().width * rawMat.size().height * CONTOUR_AREA_RATIO_THD;

		List<MatOfPoint> contours = new ArrayList<>();
		List<MatOfPoint> filteredContours = new ArrayList<>();
		Mat hierarchy = new Mat();
		// RETR_TREE keeps the parent, child and sibling links that filterContours follows to
		// measure holes.
		Imgproc.findContours(mb, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);
		mb.release();

		if (contours.isEmpty()) {
			return results;
		} else {
			filterContours(contours, filteredContours, hierarchy, refArea);
		}

		for (MatOfPoint contour : filteredContours) {
			Rect bounding = Imgproc.boundingRect(contour);
			// A blob whose box comes within 5 pixels of two or more image borders, such as one
			// filling a corner or spanning the frame, is skipped.
			int edge = 0;
			if (bounding.x <= 5) {
				edge++;
			}
			if (bounding.y <= 5) {
				edge++;
			}
			if (bounding.x + bounding.width >= width - 5) {
				edge++;
			}
			if (bounding.y + bounding.height >= height - 5) {
				edge++;
			}
			if (edge >= 2) {
				continue;
			}

			MatOfPoint2f c = new MatOfPoint2f(contour.toArray());

			// Grids over the bounding box indexed [x][y]: positions holds 1, 0 or -1 for inside,
			// on or outside, and distances holds the distance to the contour for inside pixels, 0
			// on it and -1 outside; findPalm scans distances for local maxima.
			int[][] positions = new int[bounding.width][bounding.height];
			float[][] distances = new float[bounding.width][bounding.height];
			for (int i = 0; i != bounding.width; i++) {
				for (int j = 0; j != bounding.height; j++) {
					Point p = new Point(bounding.x + i, bounding.y + j);
					int loc = (int) Imgproc.pointPolygonTest(c, p, false);
					distances[i][j] = positions[i][j] = loc;
					if (loc == 1) { // inside
						distances[i][j] = (float) Imgproc.pointPolygonTest(c, new Point(bounding.x + i, bounding.y + j), true);
					} // On: leave it 0
				}
			}

			Palm palm = findPalm(rawMat, distances, positions, bounding.width, bounding.height, bounding.x, bounding.y);
			if (palm == null) {
				continue;
			}

			RotatedRect rotBounding = Imgproc.minAreaRect(c);
			double shortSide;
			if (rotBounding.size.height < rotBounding.size.width) {
				shortSide = rotBounding.size.height;
			} else {
				shortSide = rotBounding.size.width;
			}

			// Short side of the minimum-area rectangle over palm diameter must be 1.2 to 3; e.g.
			// radius 20 with a short side of 100 gives 2.5 and passes, while 130 gives 3.25 and is
			// rejected.
			double ratio = shortSide / palm.radius / 2;
			if (ratio > 3 || ratio < 1.2) {
				continue;
			}

			double radius = palm.radius;
			double centerX = bounding.x + palm.x;
			double centerY = bounding.y + palm.y;
			Point palmCenter = new Point(centerX, centerY);
			Imgproc.circle(rawMat, palmCenter, (int) radius, new Scalar(0, 255, 0), 1);

			MatOfInt hull = new MatOfInt();
			Imgproc.convexHull(contour, hull);
			int[] hullPointIdx = hull.toArray();
			MatOfInt4 convexDefect = new MatOfInt4();
			Imgproc.convexityDefects(contour, hull, convexDefect);

			Point[] contourPoints = contour.toArray();
			// Finds the hull point farthest from the palm center by squared distance, caching each
			// distance in hullPointDist for the wrist search below.
			double maxDim = 0;
			int length = hullPointIdx.length;
			double[] hullPointDist = new double[length];
			Point farthestPoint = new Point(0, 0);
			for (int i = 0; i != length; i++) {
				Point now = contourPoints[hullPointIdx[i]];
				double distance = (now.x - centerX) * (now.x - centerX) + (now.y - centerY) * (now.y - centerY);
				if (distance > maxDim) {
					maxDim = distance;
					farthestPoint = now;
				}
				hullPointDist[i] = distance;
			}
			double maxX = farthestPoint.x;
			double maxY = farthestPoint.y;

			// First guess at the finger direction: the angle from the palm center toward that
			// farthest point.
			double slope = getSlope(centerX, centerY, maxX, maxY);

			double originAngle = slope + Math.PI / 2;

			// Samples a half circle of twice the palm radius, 99 points spaced pi/100 apart,
			// starting just past slope + pi/2 and sweeping through the slope direction. Whenever a
			// sample's type differs from the last non-ON type a crossing midpoint is recorded, so
			// each finger cut by the arc adds crossings; the starting reference counts as outside.
			double pointDesity = Math.PI / 100;
			double cutRadius = radius * 2;
			Point reference = new Point(centerX + cutRadius * Math.cos(originAngle), centerY - cutRadius * Math.sin(originAngle));
			int refType = OUTSIDE;
			ArrayList<Point> edgePoints = new ArrayList<Point>();
			int nx, ny, ntype;
			for (int i = 1; i != 100; i++) {
				double angle = originAngle - i * pointDesity;
				nx = (int) (centerX + cutRadius * Math.cos(angle));
				ny = (int) (centerY - cutRadius * Math.sin(angle));
				if (nx >= bounding.x && nx < bounding.x + bounding.width && ny >= bounding.y && ny < bounding.y + bounding.height) {
					ntype = positions[nx - bounding.x][ny - bounding.y];
				} else {
					ntype = OUTSIDE;
				}
				if (ntype != ON && ntype != refType) {
					edgePoints.add(new Point((nx + reference.x) / 2, (ny + reference.y) / 2));
				}
				if (ntype != ON) {
					refType = ntype;
					reference.x = nx;
					reference.y = ny;
				}
			}

			// Same sweep over the opposite half circle, round the back of the palm.
			originAngle = slope - Math.PI / 2;
			reference.x = centerX + cutRadius * Math.cos(originAngle);
			reference.y = centerY - cutRadius * Math.sin(originAngle);
			refType = OUTSIDE;
			ArrayList<Point> edgeOp = new ArrayList<Point>();
			for (int i = 1; i != 100; i++) {
				double angle = originAngle - i * pointDesity;
				nx = (int) (centerX + cutRadius * Math.cos(angle));
				ny = (int) (centerY - cutRadius * Math.sin(angle));
				if (nx >= bounding.x && nx < bounding.x + bounding.width && ny >= bounding.y && ny < bounding.y + bounding.height) {
					ntype = positions[nx - bounding.x][ny - bounding.y];
				} else {
					ntype = OUTSIDE;
				}
				if (ntype != ON && ntype != refType) {
					edgeOp.add(new Point((nx + reference.x) / 2, (ny + reference.y) / 2));
				}
				if (ntype != ON) {
					refType = ntype;
					reference.x = nx;
					reference.y = ny;
				}
			}

			Point wristMid;
			// The half with more crossings is taken as the finger side and wristMid is placed one
			// palm radius from the center on the other side; image y grows downward, hence the
			// sign flip on sin.
			if (edgePoints.size() > edgeOp.size()) {
				wristMid = new Point(centerX - Math.cos(slope) * radius, centerY + Math.sin(slope) * radius);
			} else {
				// Fingers lie the other way: the farthest hull point whose direction differs from
				// slope by 90 to 270 degrees becomes the new finger direction, falling back to the
				// first hull point if none qualifies.
				maxDim = 0;
				farthestPoint = contourPoints[hullPointIdx[0]];
				for (int i = 0; i != length; i++) {
					Point now = contourPoints[hullPointIdx[i]];
					double s = getSlope(centerX, centerY, now.x, now.y);
					double dist = Math.abs(s - slope);
					if (dist > Math.PI / 2 && dist < 3 * Math.PI / 2 && hullPointDist[i] > maxDim) {
						maxDim = hullPointDist[i];
						farthestPoint = now;
					}
				}

				slope = getSlope(centerX, centerY, farthestPoint.x, farthestPoint.y);

				wristMid = new Point(centerX - Math.cos(slope) * radius, centerY + Math.sin(slope) * radius);
			}

			List<FingerTip> potentialFingerTips = new ArrayList<FingerTip>();
			List<FingerTip> bunchedTips = new ArrayList<FingerTip>();
			boolean invalid = false;
			double lastAngle = 6.0;
			length = hullPointIdx.length;
			// Squared-distance bounds from the palm center, so a tip must lie between 2 and 6 palm
			// radii away, e.g. 40 to 120 pixels for radius 20; a bunch reaching 6 radii or more
			// makes the whole contour invalid.
			double upperBound = 36 * radius * radius;
			double lowerBound = 4 * radius * radius;
			// Looking for all the potential finger tips (even for bunched
			// fingers).
			// Velocity direction changes at bunched finger tip will be ignored
			// here, and will be picked out afterwards by defect point
			// information.
			for (int i = 0; i < length; i++) {
				int idx = hullPointIdx[i];
				Point tip = contourPoints[idx];
				// tipAngle lies in (-2pi, 2pi); an absolute value below pi/2 or above 3pi/2 means
				// the point faces the finger side, allowing for wrap-around.
				double tipAngle = getSlope(wristMid.x, wristMid.y, tip.x, tip.y) - slope;
				double realAngle = Math.abs(tipAngle);
				if (realAngle < Math.PI / 2 || realAngle > 3 * Math.PI / 2) {
					double velAngle = Math.abs(realAngle - lastAngle);
					// A jump of 6 to 354 degrees from the previous hull point ends the current
					// bunch, and its point farthest from the palm center becomes one candidate.
					if (velAngle > BUNCH_THRESHOLD && velAngle < BUNCH_THRESHOLD_REV && bunchedTips.size() > 0) {
						FingerTip fp = bunchedTips.get(0);
						double md = (centerX - fp.point.x) * (centerX - fp.point.x) + (centerY - fp.point.y) * (centerY - fp.point.y);
						for (FingerTip t : bunchedTips) {
							double nd = (t.point.x - centerX) * (t.point.x - centerX) + (t.point.y - centerY) * (t.point.y - centerY);
							if (nd > md) {
								fp = t;
								md = nd;
							}
						}
						if (md > lowerBound && md < upperBound) {
							potentialFingerTips.add(fp);
						} else if (md >= upperBound) {
							invalid = true;
							break;
						}
						bunchedTips.clear();
					}
					bunchedTips.add(new FingerTip(tip, idx, tipAngle));
				} else if (bunchedTips.size() > 0) {
					// A hull point behind the wrist closes the current bunch.
					FingerTip fp = bunchedTips.get(0);
					double md = (centerX - fp.point.x) * (centerX - fp.point.x) + (centerY - fp.point.y) * (centerY - fp.point.y);
					for (FingerTip t : bunchedTips) {
						double nd = (t.point.x - centerX) * (t.point.x - centerX) + (t.point.y - centerY) * (t.point.y - centerY);
						if (nd > md) {
							fp = t;
							md = nd;
						}
					}
					if (md > lowerBound && md < upperBound) {
						potentialFingerTips.add(fp);
					} else if (md >= upperBound) {
						invalid = true;
						break;
					}
					bunchedTips.clear();
				}
				lastAngle = realAngle;
			}
			// Closes a bunch still open when the hull ends on the finger side.
			if (bunchedTips.size() > 0) {
				FingerTip fp = bunchedTips.get(0);
				double md = (centerX - fp.point.x) * (centerX - fp.point.x) + (centerY - fp.point.y) * (centerY - fp.point.y);
				for (FingerTip t : bunchedTips) {
					double nd = (t.point.x - centerX) * (t.point.x - centerX) + (t.point.y - centerY) * (t.point.y - centerY);
					if (nd > md) {
						fp = t;
						md = nd;
					}
				}
				if (md > lowerBound && md < upperBound) {
					potentialFingerTips.add(fp);
				} else if (md >= upperBound) {
					invalid = true;
				}
				bunchedTips.clear();
			}
			if (invalid || potentialFingerTips.size() < 3) {
				continue;
			} else {
				// Hull order wraps, so one finger can show up as both the first and the last
				// candidate with nearly equal angles; the one closer to wristMid is dropped.
				double angleDiff = Math.abs(potentialFingerTips.get(0).angle - potentialFingerTips.get(potentialFingerTips.size() - 1).angle);
				if (angleDiff < BUNCH_THRESHOLD || angleDiff > BUNCH_THRESHOLD_REV) {
					if (distance(potentialFingerTips.get(0).point, wristMid) > distance(potentialFingerTips.get(potentialFingerTips.size() - 1).point,
							wristMid)) {
						potentialFingerTips.remove(potentialFingerTips.size() - 1);
					} else {
						potentialFingerTips.remove(0);
					}
				}
				if (potentialFingerTips.size() < 3) {
					continue;
				}
			}

			List<DefectPoint> defectPoints = new ArrayList<DefectPoint>();
			// convexityDefects yields four ints per defect: start, end and deepest-point contour
			// indices, then depth in fixed point with 8 fractional bits.
			int[] defectArray = convexDefect.toArray();
			for (int i = 0; i != defectArray.length / 4; ++i) {
				Point defectPoint = contourPoints[defectArray[i * 4 + 2]];
				// Dividing by 256 gives whole pixels; e.g. with radius 20 a defect must be deeper
				// than 15 pixels, and its distance to wristMid plus its depth must not exceed 120.
				int dis = defectArray[i * 4 + 3] / 256;
				// Keep only deep enough defect points that are not too far
				// from the wrist.
				if (dis > 0.75 * radius && Math.sqrt(distance(wristMid, defectPoint)) + dis <= 6 * radius) {
					defectPoints.add(new DefectPoint(defectArray[i * 4], defectArray[i * 4 + 1], defectArray[i * 4 + 2], defectArray[i * 4 + 3]));
					Imgproc.circle(rawMat, defectPoint, 3, new Scalar(255, 0, 0), 1);
				}
			}

			// At least two gaps between fingers are needed to confirm three or more tips.
			int defectCount = defectPoints.size();
			if (defectCount < 2) {
				continue;
			}

			// Pick the valid finger tips among the candidates with the help of
			// the defect points between them.
			Collections.sort(potentialFingerTips, new Comparator<FingerTip>() {
						@Override
						public int compare(FingerTip o1, FingerTip o2) {
							return o1.angle > o2.angle ? 1 : o1.angle == o2.angle ? 0 : -1;
						}
					});
			// Roll back to [0, size] to avoid negative numbers
			int tipStartIdx = potentialFingerTips.get(0).idx;
			// Example: with 200 contour points and the first tip at index 150, a tip at index 10
			// gets fixedIdx 60, so index ranges run along the contour from the first tip.
			int pointNum = contourPoints.length;
			for (FingerTip fp : potentialFingerTips) {
				fp.fixedIdx = (fp.idx - tipStartIdx + pointNum) % pointNum;
			}
			for (DefectPoint dp : defectPoints) {
				dp.fixedDefectPointIdx = (dp.defectPointIdx - tipStartIdx + pointNum) % pointNum;
			}

			int[] fingerState = new int[potentialFingerTips.size()];
			// True when contour order follows angle order for the first three tips; otherwise the
			// contour is taken to run the other way and defect index ranges are checked in
			// reverse.
			boolean measureOrder = false;
			if (potentialFingerTips.get(0).fixedIdx < potentialFingerTips.get(1).fixedIdx
					&& potentialFingerTips.get(1).fixedIdx < potentialFingerTips.get(2).fixedIdx) {
				measureOrder = true;
			}
			// fingerState per tip: 0 unset, 1 confirmed, 2 rejected. A defect inside the index
			// range between two tips and inside their wedge from wristMid confirms the next tip,
			// and the current one unless already rejected; without one, the next tip is rejected
			// if the current is confirmed, otherwise the current one is.
			for (int i = 0; i != fingerState.length - 1; i++) {
				FingerTip current = potentialFingerTips.get(i);
				FingerTip next = potentialFingerTips.get(i + 1);
				boolean existFinger = false;
				for (int ii = 0; ii != defectCount; ++ii) {
					DefectPoint dp = defectPoints.get(ii);
					if (measureOrder) {
						if (dp.fixedDefectPointIdx >= current.fixedIdx && dp.fixedDefectPointIdx <= next.fixedIdx
								&& isBetween(contourPoints[dp.defectPointIdx], wristMid, current.point, next.point)) {
							existFinger = true;
							break;
						}
					} else {
						// Only the first tip has fixedIdx 0, and then the gap runs from
						// next.fixedIdx to the end of the contour.
						if (current.fixedIdx == 0) {
							if (dp.fixedDefectPointIdx >= next.fixedIdx && isBetween(contourPoints[dp.defectPointIdx], wristMid, current.point, next.point)) {
								existFinger = true;
								break;
							}
						} else {
							if (dp.fixedDefectPointIdx <= current.fixedIdx && dp.fixedDefectPointIdx >= next.fixedIdx
									&& isBetween(contourPoints[dp.defectPointIdx], wristMid, current.point, next.point)) {
								existFinger = true;
								break;
							}
						}
					}
				}
				if (existFinger) {
					if (fingerState[i] == 0) {
						fingerState[i] = 1;
					}
					fingerState[i + 1] = 1;
				} else {
					if (fingerState[i] == 1) {
						fingerState[i + 1] = 2;
					} else {
						fingerState[i] = 2;
					}
				}
			}

			List<FingerTip> availableFingerTips = new ArrayList<FingerTip>();
			int bunchCount = 0;
			// Any tip not confirmed, including one left at 0, counts toward bunchCount.
			for (int i = 0; i != fingerState.length; ++i) {
				if (fingerState[i] == 1) {
					availableFingerTips.add(potentialFingerTips.get(i));
				} else {
					bunchCount++;
				}
			}
			potentialFingerTips.clear();

			for (FingerTip tip : availableFingerTips) {
				Imgproc.line(rawMat, wristMid, tip.point, new Scalar(255, 0, 0), 1);
			}

			// Needs three confirmed fingers; fewer than five with two or more unconfirmed
			// candidates is treated as ambiguous.
			if (availableFingerTips.size() < 3) {
				continue;
			} else if (availableFingerTips.size() < 5 && bunchCount >= 2) {
				continue;
			}

			int status = classify(palmCenter, wristMid, radius, availableFingerTips, contourPoints, convexDefect);
			if (status != RecognitionResult.UNKNOWN) {
				Imgproc.rectangle(rawMat, bounding.tl(), bounding.br(), new Scalar(255, 0, 0), 2);
				results.add(new RecognitionResult(status, null, palmCenter, bounding));
			}

		}

		return results;
	}

	/**
	 * Returns a single-channel mask, 255 for skin-coloured pixels and 0 elsewhere, which the
	 * caller releases.
	 */
	private static Mat skinDetect(Mat rawMat) {
		int width = rawMat.cols();
		int height = rawMat.rows();
		int length = width * height;

		Mat blurred = new Mat();
		// Gaussian then median blur smooth noise so the colour threshold leaves fewer isolated
		// specks.
		Imgproc.GaussianBlur(rawMat, blurred, new Size(3, 3), 5, 5);
		Imgproc.medianBlur(blurred, blurred, 5);

		Mat hsvMat = new Mat();
		Imgproc.cvtColor(blurred, hsvMat, Imgproc.COLOR_RGB2HSV);

		// Reads three HSV bytes per pixel row by row, which assumes the converted Mat is
		// continuous; masking with 0xFF undoes Java's signed bytes.
		byte[] all = new byte[width * height * 3];
		hsvMat.get(0, 0, all);
		blurred.release();
		hsvMat.release();

		Mat mb = new Mat(height, width, CvType.CV_8UC1);
		byte[] mbv = new byte[length];
		for (int i = 0; i != height; ++i) {
			for (int j = 0; j != width; ++j) {
				int h = all[i * width * 3 + j * 3] & 0xFF;
				int s = all[i * width * 3 + j * 3 + 1] & 0xFF;
				int v = all[i * width * 3 + j * 3 + 2] & 0xFF;

				// 8-bit OpenCV hue runs 0 to 179, so the two ranges take reddish tones at both
				// ends of the hue circle; writing -1 stores byte 255.
				if (((h >= 0 && h <= 13) || (h >= 150 && h <= 180)) && (s >= 42 && s <= 153) && v >= 102) {
					mbv[i * width + j] = -1;
				}
			}
		}
		mb.put(0, 0, mbv);
		// Clears a 5-pixel-thick band along the frame so skin touching the image edge still yields
		// contours that close inside the image.
		Imgproc.rectangle(mb, new Point(0, 0), new Point(width - 1, height - 1), new Scalar(0, 0, 0), 5);

		return mb;
	}

	/**
	 * Copies into filtered the top-level contours worth analysing; hierarchy holds four ints per
	 * contour: next sibling, previous sibling, first child, parent.
	 */
	private static void filterContours(List<MatOfPoint> origin, List<MatOfPoint> filtered, Mat hierarchy, double areaRef) {
		int[] hArray = new int[origin.size() * 4];
		hierarchy.get(0, 0, hArray);

		double totalArea;
		// Walks the sibling chain from contour 0 until the next link is -1.
		for (int i = 0; i != -1; i = hArray[i * 4]) {
			if (hArray[i * 4 + 2] == -1 && Imgproc.contourArea(origin.get(i)) > areaRef) {
				filtered.add(origin.get(i));
			} else {
				int child = hArray[i * 4 + 2];
				totalArea = Imgproc.contourArea(origin.get(i));
				double hollowArea = 0;
				// Large contours with holes are kept only when their direct children, reached
				// through next-sibling links, add up to under 25% of the area; small ones are
				// dropped either way.
				if (totalArea > areaRef) {
					while (child != -1) {
						hollowArea += Imgproc.contourArea(origin.get(child));
						child = hArray[child * 4];
					}
					if (hollowArea / totalArea < CONTOUR_HOLLOW_AREA_RATIO_THD) {
						filtered.add(origin.get(i));
					}
				}
			}
		}
	}

	/**
	 * Five confirmed tips give HI, three within a 90 degree spread give OK, and four log an error
	 * and stay UNKNOWN.
	 */
	private static int classify(Point center, Point wristMid, double radius, List<FingerTip> availableFingerTips, Point[] contour, MatOfInt4 defectPoint) {
		int result = RecognitionResult.UNKNOWN;

		double min = 1000000000;
		double max = 0;
		double d;
		for (int i = 0; i != availableFingerTips.size(); ++i) {
			d = distance(wristMid, availableFingerTips.get(i).point);
			if (d < min) {
				min = d;
			}
			if (d > max) {
				max = d;
			}
		}

		// distance returns squared values, so 3.24 caps the longest-to-shortest finger length
		// ratio at 1.8; e.g. tips 50 and 100 pixels from the wrist give 4 and are rejected.
		if (max / min > 3.24) {
			return result;
		}

		if (availableFingerTips.size() == 5) {
			result = RecognitionResult.HI;
		} else if (availableFingerTips.size() == 3) {
			double maxAngle = Math.abs(availableFingerTips.get(0).angle - availableFingerTips.get(2).angle);

			// The outer fingers must lie within 90 degrees of each other
			// as seen from the wrist.
			if (maxAngle < Math.PI / 2 || maxAngle > 3 * Math.PI / 2) {
				result = RecognitionResult.OK;
			}
		} else {
			Log.e("finger number", "wrong " + availableFingerTips.size());
		}
		return result;
	}

	/**
	 * Squared Euclidean distance; callers compare it with squared bounds or take its square root.
	 */
	private static double distance(Point p1, Point p2) {
		return (p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y);
	}

	/**
	 * Angle in radians within (-pi, pi] of the vector from (x, y) to (mx, my), with y flipped so
	 * up in the image is positive. Example: from (0, 0) to (-1, -1) atan gives -pi/4, and since mx
	 * < x and my <= y pi is added, giving 3pi/4, up and to the left.
	 */
	private static double getSlope(double x, double y, double mx, double my) {
		double res = Math.PI / 2;
		if (x != mx) {
			res = Math.atan((y - my) / (mx - x));
			if (mx < x) {
				if (my <= y) {
					res += Math.PI;
				} else {
					res -= Math.PI;
				}
			}
		} else {
			// Vertical vector: pi/2 when the target is above or on the start point, -pi/2 when
			// below.
			if (my > y) {
				res = -res;
			}
		}
		return res;
	}

	/**
	 * Candidates are inside pixels whose contour distance exceeds 1 and beats all eight
	 * neighbours, skipping a 2-pixel margin; that distance becomes the radius. Returns null when
	 * there are none.
	 */
	private static Palm findPalm(Mat rawMat, float[][] distances, int[][] positions, int width, int height, int offsetX, int offsetY) {
		Palm res = null;
		List<Palm> potential = new ArrayList<Palm>();
		for (int x = 2; x != width - 2; ++x) {
			for (int y = 2; y != height - 2; ++y) {
				if (distances[x][y] > 1 && distances[x][y] > distances[x - 1][y - 1] && distances[x][y] > distances[x][y - 1]
						&& distances[x][y] > distances[x + 1][y] && distances[x][y] > distances[x + 1][y - 1] && distances[x][y] > distances[x + 1][y + 1]
						&& distances[x][y] > distances[x][y + 1] && distances[x][y] > distances[x - 1][y + 1] && distances[x][y] > distances[x - 1][y]) {
					potential.add(new Palm(x, y, distances[x][y]));
				}
			}
		}

		if (potential.isEmpty()) {
			return null;
		}

		// Reverse
		Collections.sort(potential, new Comparator<Palm>() {
			@Override
			public int compare(Palm o1, Palm o2) {
				// Largest radius first.
				float s = o2.radius - o1.radius;
				return s == 0 ? 0 : s > 0 ? 1 : -1;
			}
		});

		// Suppresses each candidate whose center lies within the radius of a larger surviving one;
		// d marks suppressed entries.
		boolean[] d = new boolean[potential.size()];
		for (int i = 0; i != d.length - 1; ++i) {
			if (!d[i]) {
				Palm p = potential.get(i);
				for (int j = i + 1; j != d.length; ++j) {
					if (!d[j]) {
						Palm pp = potential.get(j);
						if ((p.x - pp.x) * (p.x - pp.x) + (p.y - pp.y) * (p.y - pp.y) <= p.radius * p.radius) {
							d[j] = true;
						}
					}
				}
			}
		}
		List<Palm> potential2 = new ArrayList<Palm>();
		for (int i = 0; i != d.length; ++i) {
			if (!d[i]) {
				potential2.add(potential.get(i));
			}
		}

		// The largest survivor is the fallback when no square crosses the contour.
		res = potential2.get(0);
		// Prefer the candidate whose surrounding square crosses the contour most often.
		int curIntersect = 0;
		int[][] directions = new int[][] { { 1, 0 }, { 0, 1 }, { -1, 0 }, { 0, -1 } };
		for (Palm p : potential2) {
			int intersect = 0;
			int lastType = IDLE; // idle
			// The walk starts at the top-left corner of a square of half-side k = (int)(1.6 *
			// radius) and takes 8k unit steps: 2k right, 2k down, 2k left, 2k up. Because radius
			// exceeds 1, k is at least 1.
			int vp[] = new int[] { p.x - (int) (PALM_FILTER_RADIUS_MULTIPLIER * p.radius), p.y - (int) (PALM_FILTER_RADIUS_MULTIPLIER * p.radius) };
			for (int i = 0; i != (int) (PALM_FILTER_RADIUS_MULTIPLIER * p.radius) * 8; ++i) {
				int type;
				if (vp[0] >= 0 && vp[0] < width && vp[1] >= 0 && vp[1] < height) {
					type = positions[vp[0]][vp[1]];
					if (lastType == IDLE) {
						if (type == ON) {
							lastType = ON;
						} else if (type > 0) {
							lastType = INSIDE;
						} else {
							lastType = OUTSIDE;
						}
					} else {
						// Leaving an on-contour run counts one crossing, as does a direct switch
						// between inside and outside.
						if (lastType == ON) {
							if (type != ON) {
								intersect++;
								if (type > 0) {
									lastType = INSIDE;
								} else {
									lastType = OUTSIDE;
								}
							}
						} else {
							if (type * lastType < 0) {
								intersect++;
								if (type > 0) {
									lastType = INSIDE;
								} else {
									lastType = OUTSIDE;
								}
							} else if (type == ON) {
								lastType = ON;
							}
						}
					}
				} else {
					// Steps outside the bounding box count as outside, so re-entering onto an
					// inside pixel adds a crossing.
					type = OUTSIDE;
					lastType = type;
				}
				vp[0] += directions[i / (int) (PALM_FILTER_RADIUS_MULTIPLIER * p.radius) / 2][0];
				vp[1] += directions[i / (int) (PALM_FILTER_RADIUS_MULTIPLIER * p.radius) / 2][1];
			}
			// Strictly greater, so ties keep the earlier, larger candidate.
			if (intersect > curIntersect) {
				res = p;
				curIntersect = intersect;
			}
		}

		return res;
	}

	/**
	 * True when end1 and end2 lie on opposite sides of the line through star and p, or one lies on
	 * it, so the direction from star to p falls between the two ends or exactly opposite them.
	 */
	private static boolean isBetween(Point p, Point star, Point end1, Point end2) {
		return polarAngle(star, p, end1) * polarAngle(star, p, end2) <= 0;
	}

	/**
	 * Cross product of (p1 - reference) and (p2 - p1), equal to that of (p1 - reference) and (p2 -
	 * reference); its sign tells which side of the reference-p1 line p2 is on.
	 */
	private static double polarAngle(Point reference, Point p1, Point p2) {
		return (p1.x - reference.x) * (p2.y - p1.y) - (p2.x - p1.x) * (p1.y - reference.y);
	}
}
