/*
 * Builds control commands made of a one-byte type and an optional payload, and turns them into
 * bytes for sending. A command comes from newHandshakeCmd or from the nested Builder, and getBytes
 * lays it out as the type byte followed by the payload bytes.
 */
package com.belveza.yeeplane.activity.fpvHT.common;

/**
 * @name CtrlCommand.java
 * @class 用于构建控制指令
 */
public class CtrlCommand {
    public static final int COMMAND_MAX_LENGTH = 8;

    public static final byte CMD_STOP_CTRL = (byte)0xFF;//停止控制
    public static final byte CMD_HANDSHAKE = (byte)0xFF;//握手

    public static final byte CMD_TYPE_INVALID = 0;
    public static final byte CMD_TYPE_CAMERA = 1;
    public static final byte CMD_TYPE_PLANE = 2;
    public static final byte CMD_TYPE_REMOTE_CTRL = 4;

    public static final byte CMD_TAKE_PHOTO = 1;
    public static final byte CMD_TAKE_VIDEO = 2;

    public static final byte[] CMD_ENABLE_CAMERA = new byte[]{1};//指令子类型：启动相机
    public static final byte[] CMD_DISABLE_CAMERA = new byte[]{0};//指令子类型：关闭相机

    byte type;//类型
    byte[] payload;//具体指令

    /**
     * The payload array is stored by reference, so later changes to it show up in getBytes.
     */
    private CtrlCommand(byte type, byte[] payload) {
        this.type = type;
        this.payload = payload;
    }

    /**
     * The handshake has type 0xFF and no payload, so getBytes gives a single byte.
     */
    public static CtrlCommand newHandshakeCmd() {
        return new CtrlCommand(CMD_HANDSHAKE, null);
    }

    public byte getType() {
        return type;
    }

    public byte[] getPayload() {
        return payload;
    }

    /*将指令转换为byte数组*/
    public byte[] getBytes() {
        // The length is the payload length plus one for the type byte; type 1 with payload {1}
        // gives {1, 1}.
        int len = 0;
        if (payload != null) len = payload.length + 1;
        else len = 1;
        byte[] data = new byte[len];
        data[0] = type;
        if (payload != null) {
            for (int i = 0; i != payload.length; ++i) {
                data[i + 1] = payload[i];
            }
        }
        return data;
    }

    /*命令构造器*/
    public static class Builder {
        byte type;
        byte[] payload;

        /**
         * type stays 0, the value of CMD_TYPE_INVALID, until setType is called, and payload stays
         * null.
         */
        public Builder() {}

        public Builder setType(byte type) {
            this.type = type;
            return this;
        }

        public Builder setPayload(byte[] payload) {
            this.payload = payload;
            return this;
        }

        public CtrlCommand create() {
            return new CtrlCommand(type, payload);
        }
    }

}
