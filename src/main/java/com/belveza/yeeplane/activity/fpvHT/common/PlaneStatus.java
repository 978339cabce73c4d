/*
 * Keeps the current stick, trim and switch state of the aircraft and turns it into one control
 * frame per getBytes call. Setters and toggle methods change fields under the instance monitor,
 * and getBytes reads them under the same monitor, so each frame comes from one consistent
 * snapshot. The frame layout depends on protocol, which starts as PROTOCOL_YD. The PVTM layout is
 * a delimited, escaped frame of at least 13 bytes; the YD layout is a fixed 8-byte frame. In the
 * YD layout getBytes also counts frames for one-shot keys and clears them after a set number, so
 * it is meant to be called once per frame sent.
 */
package com.belveza.yeeplane.activity.fpvHT.common;

import android.graphics.PointF;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PlaneStatus {
    /**
     * Number of YD frames that a take-off, land, stop or adjust flag stays set after being toggled
     * on; FLIP_HOLD_TIME is the same count for a flip.
     */
    public static final int KEY_HOLD_TIME = 25;
    public static final int FLIP_HOLD_TIME = 12;

    public static final int FLIP = 0;
    public static final int RETURN = 1;
    public static final int PRE_TURN = 2;
    public static final int TAKEOFF = 3;
    public static final int LAND = 4;
    public static final int STOP = 5;
    public static final int ADJUST_GYROSCOPE = 6;
    public static final int FLIP_ONCE = 7;

    /**
     * Values for flipDir that choose which axis byte carries flipSubDir during a flip; flipDir -1
     * means neither axis, so both carry stick values.
     */
    public static final int FLIP_DIR_ROLL = 0;
    public static final int FLIP_DIR_PITCH = 1;

    private int protocol = GlobalSettings.PROTOCOL_YD;
    private int roll = 128, pitch = 128, yaw = 128, throttle = 0;
    /**
     * Trims are stored offset by 24, so 24 means no trim; finalVal and trimmedYAW subtract 24
     * again.
     */
    private int yawTrim =GlobalSettings.getYawTrim()+ 24, rollTrim = GlobalSettings.getRollTrim()+24, pitchTrim = GlobalSettings.getPitchTrim()+24;
    private int speed = 0;
    private int oneKeyPreTurn = 0, oneKeyTakeOff = 0, oneKeyLand = 0, oneKeyStop = 0, oneKeyReturn = 0, oneKeyFlip = 0, oneKeyAdjust = 0;
    private int yawRotate = 0, headless = 0;
    private int lightON = 1;
    private int altHold = 0;
    private int flipOnce = 0, flipDir = -1, flipSubDir;   // PROTOCOL_YD
    /**
     * Frames built since the matching flag was toggled; the toggle methods reset them, and only
     * the YD branch of getBytes advances them.
     */
    private int oneKeyTakeOffHoldCnt, oneKeyLandHoldCnt, oneKeyStopHoldCnt, oneKeyAdjustHoldCnt;   // PROTOCOL_YD
    private int flipOnceHoldCnt;

    public byte[] getBytes() {
        synchronized (PlaneStatus.this) {
            byte[] bytes = null;
            if (protocol == GlobalSettings.PROTOCOL_PVTM) {
                bytes = new byte[13];
                // Bytes 0 and 12 are 0xAA delimiters, byte 1 is the checksum, and bytes 2 and 3
                // are fixed header values.
                bytes[0] = (byte) 0xAA;
                bytes[2] = (byte) 0x50;
                bytes[3] = (byte) 0x08;
                bytes[4] = (byte) (roll & 0xFF);
                bytes[5] = (byte) (pitch & 0xFF);
                bytes[6] = (byte) (yaw & 0xFF);
                bytes[7] = (byte) (throttle & 0xFF);
                bytes[8] = (byte) (rollTrim & 0x3F);
                // Packs the low 6 bits of pitchTrim with speed in the top 2 bits, e.g. pitchTrim
                // 24 and speed 2 give 0x18 | 0x80 = 0x98.
                bytes[9] = (byte) (((byte) (pitchTrim & 0x3F)) | (((byte) (speed & 3)) << 6));
                bytes[10] = (byte) (((oneKeyPreTurn & 1) << 7) | ((oneKeyTakeOff & 1) << 6) | ((oneKeyLand & 1) << 5) | ((oneKeyStop & 1) << 4) | ((oneKeyReturn & 1) << 3) | ((oneKeyFlip & 1) << 2) | ((headless & 1) << 1) | (yawRotate & 1));
                // After the byte cast only bit 0 of lightON survives, landing in bit 7.
                bytes[11] = (byte) (((lightON & 0xFF) << 7) | ((altHold & 1) << 6) | ((oneKeyAdjust & 1) << 5));
                bytes[12] = (byte) 0xAA;
                // The checksum is the 8-bit wrap-around sum of bytes 2 to 11, taken before
                // escaping, so the checksum byte itself may get escaped.
                bytes[1] = (byte) (bytes[2] + bytes[3] + bytes[4] + bytes[5] + bytes[6] + bytes[7] + bytes[8] + bytes[9] + bytes[10] + bytes[11]);
                bytes = escape(bytes);
            } else if (protocol == GlobalSettings.PROTOCOL_YD) {
                bytes = new byte[8];
                bytes[0] = 0x66;
                // While a roll-axis flip is active, the roll byte carries flipSubDir instead of
                // the stick; the pitch byte does the same for FLIP_DIR_PITCH.
                bytes[1] = (byte) (flipDir == FLIP_DIR_ROLL ? (0xFF & flipSubDir) : (finalVal(roll, rollTrim, false) & 0xFF));
                bytes[2] = (byte) (flipDir == FLIP_DIR_PITCH ? (0xFF & flipSubDir) : (finalVal(pitch, pitchTrim, true) & 0xFF));
                // Throttle at or below 0x10 is sent as 0, e.g. 16 gives 0 and 17 stays 17.
                bytes[3] = (byte) ((0xFF & (throttle > 0x10 ? throttle : 0)));
                bytes[4] = (byte) (trimmedYAW() & 0xFF);
                bytes[5] = (byte) (((oneKeyAdjust & 0x01) << 7) | ((lightON & 0x01) << 6) | ((oneKeyReturn & 0x01) << 5) |
                        ((headless & 0x01) << 4) | ((flipOnce & 0x01) << 3) | ((oneKeyStop & 0x01) << 2)
                        | ((oneKeyLand & 0x01) << 1) | (oneKeyTakeOff & 0x01));
                // Byte 6 is the XOR of bytes 1 to 5, between the 0x66 start and 0x99 end markers.
                bytes[6] = (byte) (bytes[1] ^ bytes[2] ^ bytes[3] ^ bytes[4] ^ bytes[5]);
                bytes[7] = (byte) 0x99;
                // Counters advance after the frame is built, so a flag toggled on appears in
                // KEY_HOLD_TIME frames: on the 25th call the counter reaches 25 and the flag is
                // clear for the next frame. Return, pre-turn and flip flags have no counter and
                // stay set until toggled again.
                if (oneKeyLand == 1) {
                    oneKeyLandHoldCnt++;
                    if (oneKeyLandHoldCnt >= KEY_HOLD_TIME) oneKeyLand = 0;
                }
                if (oneKeyTakeOff == 1) {
                    oneKeyTakeOffHoldCnt++;
                    if (oneKeyTakeOffHoldCnt >= KEY_HOLD_TIME) oneKeyTakeOff = 0;
                }
                if (oneKeyStop == 1) {
                    oneKeyStopHoldCnt++;
                    if (oneKeyStopHoldCnt >= KEY_HOLD_TIME) oneKeyStop = 0;
                }
                if (oneKeyAdjust == 1) {
                    oneKeyAdjustHoldCnt++;
                    if (oneKeyAdjustHoldCnt >= KEY_HOLD_TIME) oneKeyAdjust = 0;
                }
                // A flip lasts FLIP_HOLD_TIME frames; clearing flipDir afterwards gives roll and
                // pitch back their stick values.
                if (flipOnce == 1) {
                    flipOnceHoldCnt++;
                    if (flipOnceHoldCnt >= FLIP_HOLD_TIME) {
                        flipOnce = 0;
                        flipDir = -1;
                    }
                }
            }
            return bytes;
        }
    }

    /**
     * Byte stuffing for the PVTM frame. The first and last bytes are kept, and between them 0xAA
     * becomes 0xA5 0x5A and 0xA5 becomes 0xA5 0x55, so 0xAA appears only as a delimiter. For
     * example, a checksum of 0xAA turns 13 bytes into 14.
     */
    private byte[] escape(byte[] bytes) {
        List<Byte> byteList = new ArrayList<Byte>();
        byteList.add(bytes[0]);
        for (int i=1; i!=bytes.length-1; ++i) {
            if (bytes[i] == (byte) 0xAA) {
                byteList.add((byte) 0xA5);
                byteList.add((byte) 0x5A);
            } else if (bytes[i] == (byte) 0xA5) {
                byteList.add((byte) 0xA5);
                byteList.add((byte) 0x55);
            } else {
                byteList.add(bytes[i]);
            }
        }
        byteList.add(bytes[bytes.length-1]);

        bytes = new byte[byteList.size()];
        for (int i=0; i!=byteList.size(); ++i)
            bytes[i] = byteList.get(i);
        return bytes;
    }

    /**
     * Maps a roll or pitch stick value to the byte that is sent. Speeds 0, 1 and 2 scale the
     * offset from centre by 3/10, 6/10 and 1, and any other speed keeps val. direction true
     * reverses both stick and trim, as used for pitch. E.g. speed 0, roll 228, trim 24:
     * (228-128)*3/10 = 30, so k = 158; pitch 228 with trim 30 gives -30, so 98, then 24-30 = -6
     * gives 92.
     */
    private int finalVal(int val, int trim, boolean direction) {
        int currentAngle = 0;
        int k = val;

        switch (speed) {
            case 0:
                currentAngle = (direction ? 128 - val : val - 128) * 3 / 10;
                k = 128 + currentAngle;
                break;
            case 1:
                currentAngle = (direction ? 128 - val : val - 128) * 6 / 10;
                k = 128 + currentAngle;
                break;
            case 2:
                currentAngle = (direction ? 128 - val : val - 128);
                k = 128 + currentAngle;
                break;
        }

        // In track mode a moving touch point replaces the stick: the coordinate is scaled by the
        // speed factor, shifted by 1, halved and multiplied by 255. E.g. y = 1 at speed 0 gives
        // 0.65 * 255 = 165.75, rounded to 166; trim is still added after.
        if (ControlUIManager.isPath && ControlUIManager.faruiTrackView.isMove()) {
            PointF pointF = ControlUIManager.faruiTrackView.getCurrentTouchPoint();
            if (direction) {
                switch (speed) {
                    case 0:
                        float yPointX0 = ((3 * pointF.y) / 10 + 1) / 2;
                        k = Math.round(yPointX0 * 255);
                        break;
                    case 1:
                        float yPointX1 = ((6 * pointF.y) / 10 + 1) / 2;
                        k = Math.round(yPointX1 * 255);
                        break;
                    case 2:
                        float yPointX2 = ((1 * pointF.y) + 1) / 2;
                        k = Math.round(yPointX2 * 255);
                        break;
                }
                Log.d("TrackView", "轨迹前后: " + direction + ", res = " + k);
            } else {
                switch (speed) {
                    case 0:
                        float xPointX0 = ((3 * pointF.x) / 10 + 1) / 2;
                        k = Math.round(xPointX0 * 255);
                        break;
                    case 1:
                        float xPointX1 = ((6 * pointF.x) / 10 + 1) / 2;
                        k = Math.round(xPointX1 * 255);
                        break;
                    case 2:
                        float xPointX2 = ((1 * pointF.x) + 1) / 2;
                        k = Math.round(xPointX2 * 255);
                        break;
                }
                Log.d("TrackView", "轨迹左右: " + direction + ", res = " + k);
            }
        }
        k = k + (direction ? (24 - trim) : (trim - 24));
        Log.d("finalVal", "reversed: " + direction + ", res = "+ k);
        // Clamps the result so that trim or scaling cannot push it outside one byte.
        if (k < 0) k = 0;
        else if (k > 255) k = 255;
        return k;
    }

    /**
     * Yaw trim counts double, e.g. yaw 128 with yawTrim 30 gives 128 + 12 = 140, clamped to
     * 0..255.
     */
    private int trimmedYAW() {
        int res = yaw + (yawTrim - 24) * 2;
        if (res < 0) res = 0;
        else if (res > 255) res = 255;
        return res;
    }

    public void setRoll(int roll) {
        synchronized (PlaneStatus.this) {
            this.roll = roll;
        }
    }

    public void setPitch(int pitch) {
        synchronized (PlaneStatus.this) {
            this.pitch = pitch;
        }
    }

    public void setYaw(int yaw) {
        synchronized (PlaneStatus.this) {
            this.yaw = yaw;
        }
    }

    public void setThrottle(int throttle) {
        synchronized (PlaneStatus.this) {
            this.throttle = throttle;
        }
    }

    public void setYawTrim(int yawTrim) {
        synchronized (PlaneStatus.this) {
            this.yawTrim = yawTrim;
        }
    }

    public void setRollTrim(int rollTrim) {
        synchronized (PlaneStatus.this) {
            this.rollTrim = rollTrim;
        }
    }

    public void setPitchTrim(int pitchTrim) {
        synchronized (PlaneStatus.this) {
            this.pitchTrim = pitchTrim;
        }
    }

    public void setSpeed(int speed) {
        synchronized (PlaneStatus.this) {
            this.speed = speed;
        }
    }

    /**
     * Toggles rather than sets, so a second call before the flag expires turns the key off again;
     * the take-off, land, stop and adjust toggles also restart their hold counters.
     */
    public void flipOneKeyPreTurn() {
        synchronized (PlaneStatus.this) {
            oneKeyPreTurn ^= 1;
        }
    }

    public void flipOneKeyTakeOff() {
        synchronized (PlaneStatus.this) {
            oneKeyTakeOff ^= 1;
            oneKeyTakeOffHoldCnt = 0;
        }
    }

    public void flipOneKeyLand() {
        synchronized (PlaneStatus.this) {
            oneKeyLand ^= 1;
            oneKeyLandHoldCnt = 0;
        }
    }

    public void flipOneKeyStop() {
        synchronized (PlaneStatus.this) {
            oneKeyStop ^= 1;
            oneKeyStopHoldCnt = 0;
        }
    }

    public void flipOneKeyReturn() {
        synchronized (PlaneStatus.this) {
            oneKeyReturn ^= 1;
        }
    }

    public void flipOneKeyFlip() {
        synchronized (PlaneStatus.this) {
            oneKeyFlip ^= 1;
        }
    }

    /**
     * Sets the flip flag without touching flipDir, so roll and pitch carry the stick unless a
     * direction from flip() is still active.
     */
    public void flipOnce() {
        synchronized (PlaneStatus.this) {
            flipOnce = 1;
            flipOnceHoldCnt = 0;
        }
    }

    public void flipOneKeyAdjust() {
        synchronized (PlaneStatus.this) {
            oneKeyAdjust ^= 1;
            oneKeyAdjustHoldCnt = 0;
        }
    }

    public void setYawRotate(int yawRotate) {
        synchronized (PlaneStatus.this) {
            this.yawRotate = yawRotate;
        }
    }

    public void setHeadless(int headless) {
        synchronized (PlaneStatus.this) {
            this.headless = headless;
        }
    }

    /**
     * direction is FLIP_DIR_ROLL or FLIP_DIR_PITCH; the low 8 bits of subDirection replace that
     * axis byte for the next FLIP_HOLD_TIME YD frames.
     */
    public void flip(int direction, int subDirection) {
        synchronized (PlaneStatus.this) {
            this.flipOnce = 1;
            this.flipDir = direction;
            this.flipSubDir = subDirection;
            this.flipOnceHoldCnt = 0;
        }
    }

    public void setLightON(int lightON) {
        synchronized (PlaneStatus.this) {
            this.lightON = lightON;
        }
    }

    public void setAltHold(int altHold) {
        synchronized (PlaneStatus.this) {
            this.altHold = altHold;
        }
    }

    /**
     * Sets the return flag directly, whereas flipOneKeyReturn toggles it.
     */
    public void setOneKeyReturn(int oneKeyReturn){
        synchronized (PlaneStatus.this) {
            this.oneKeyReturn = oneKeyReturn;
        }
    }


}
