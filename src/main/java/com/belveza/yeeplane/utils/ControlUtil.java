/*
 * Packs flight switches into the single status byte CONTROL_FLAG and holds the stick ranges.
 * Toggle setters write one bit. The pulse setters set a bit and start a ControlThread that clears
 * it about a second later. The bit helpers convert between a byte and an int array that holds the
 * most significant bit at index 0. Every writer here synchronizes on the class, including the
 * thread's clearing step.
 */
package com.belveza.yeeplane.utils;

import android.util.Log;

import com.belveza.yeeplane.entity.Control;

import java.math.BigInteger;

public class ControlUtil {
    static ControlThread t;
    /**
     * Main sticks run from 0 to 255 with centre 128; trims run from -24 to 24, and the yaw trim
     * from -48 to 48.
     */
    public static Control CONTROL_LEFT_RIGHT=new Control(0,128,255);// 左右

    public static Control CONTROL_BEFORE_AFTER=new Control(0,128,255);// 前后
    public static Control CONTROL_LEFT_RIGHT_TURN=new Control(0,128,255);// 左转右转
    public static Control CONTROL_ACCELERATOR=new Control(0,128,255);// 油门
    public static Control FINE_TUNING_LEFT_RIGHT=new Control(-24,0,24);// 左右微调
    public static Control FINE_TUNING_BEFORE_AFTER=new Control(-24,0,24);// 前后微调
    public static Control FINE_TUNING_LEFT_RIGHT_TURN=new Control(-48,0,48);// 左右转微调
    /**
     * Bits as the setters use them: 0 up, 1 down, 2 stop, 3 roll, 4 headless, 5 return, 6 light
     * and video rotate, 7 calibration.
     */
    public static byte CONTROL_FLAG=0;
    
    public static byte binary2Byte(int bit7,int bit6,int bit5,int bit4,int bit3,int bit2,int bit1,int bit0){
    	// Each argument must be 0 or 1, or parsing fails. byteValue keeps the low 8 bits, so
    	// 1,0,0,0,0,0,0,1 gives 129, which is returned as -127.
    	BigInteger a=new BigInteger(""+bit7+bit6+bit5+bit4+bit3+bit2+bit1+bit0,2);
    	return a.byteValue();
    }
    public static int[] byte2Binary(byte b){
    	int result[] = new int[8];
    	// Fills from index 7 down, so 5 becomes [0,0,0,0,0,1,0,1].
    	for (int i = 7; i >= 0; i--) {
    	    result[i] = b & 0x1;
    	    b >>= 1;
    	}
    	return result;
    }
    public static byte bit2Byte(byte src, int bit, int bitVal){
    	int arr[]=byte2Binary(src);
    	// bit counts from the least significant end while the array starts at the most
    	// significant, so bit 5 is arr[2].
    	arr[arr.length-1-bit]=bitVal;
    	return binary2Byte(arr[0],arr[1],arr[2],arr[3],arr[4],arr[5],arr[6],arr[7]);
    }
    /**
     * 自动停止
     */
    public static void setFlyStop(){
    	setBitAutoChange(2);
    }
    /**
     * 自动上升
     */
    public static void setFlyUp(){
    	setBitAutoChange(0);
    }
    /**
     * 自动下降
     */
    public static void setFlyDown(){
    	setBitAutoChange(1);
    }
    /**
     * 一键返回,手动触发
     * @param isOpen
     */
    public synchronized static void setFlyBack(boolean isOpen){
    	CONTROL_FLAG=bit2Byte(CONTROL_FLAG, 5, isOpen?1:0);
    }
    /**
     * 视频翻转180°
     */
    public static void setRotateVideo(){
    	setBitAutoChange(6);
    }
    /**
     * 设置飞机回中 Bit7，自动清0
     */
    public static void setFlyCalibration(){
    	setBitAutoChange(7);
    }
    /**
     * 切换无头模式
     */
    public synchronized static boolean setFlyNoHead(){
        int []binary=ControlUtil.byte2Binary(CONTROL_FLAG);
        // binary[3] is bit 4, the bit written below. If it was 0, it becomes 1 and the method
        // returns true.
        boolean isOpen=binary[3]==1?true:false;
        CONTROL_FLAG=bit2Byte(CONTROL_FLAG, 4, isOpen?0:1);
        return isOpen?false:true;
    }
    public synchronized static void setFlyNoHead(boolean isNohead){
        CONTROL_FLAG=bit2Byte(CONTROL_FLAG, 4, isNohead?1:0);

    }
    /**
     * 360度翻滚,手动触发
     * @param isOpen
     */
    public synchronized static void setFly360Roll(boolean isOpen){
    	CONTROL_FLAG=bit2Byte(CONTROL_FLAG, 3, isOpen?1:0);
    }
    /**
     * 设置一个自动清0的bit
     * @param bit
     */
    private synchronized static void setBitAutoChange(int bit){
	   	 // 如果之前的线程没有结束，直接将它的bit置0
    	if(t!=null){
    		// A pulse still pending has its bit cleared at once, so only one pulse bit is set.
    		// Replacing t below makes the old thread skip its own clearing.
    		if(!t.isThreadDone()){
    			System.out.println("刚才的线程未完成延时");
    			CONTROL_FLAG=bit2Byte(CONTROL_FLAG, t.getBit(), 0);
    		}
    	}
    	// The bit is set before the thread starts, so the thread always has a set bit to clear.
    	CONTROL_FLAG=bit2Byte(CONTROL_FLAG, bit, 1);
    	t=new ControlThread(bit);
    	t.start();
    }
    /**
     * 设置灯光
     * @param isOpen
     */
    public synchronized static void setLight(boolean isOpen){
    	CONTROL_FLAG=bit2Byte(CONTROL_FLAG, 6, isOpen?1:0);
    	Log.d("isOpen", (isOpen?1:0)+"");
    }
    /**
     * Clears its bit after about one second unless a newer pulse has taken its place.
     */
    static class ControlThread extends Thread implements Runnable{
    	private boolean isThreadDone;
    	private int bit;
    	public int getBit() {
			return bit;
		}
		public ControlThread(int bit){
    		this.bit=bit;
    		this.isThreadDone=false;
    	}
    	public boolean isThreadDone() {
			return isThreadDone;
		}

		@Override
		public void run() {
			try {
				// An interrupt ends the wait early, and the bit is then cleared straight away.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Synchronized with the setters, so a change made at the same moment is kept.
			synchronized (ControlUtil.class) {
				if (t == this) {
					ControlUtil.CONTROL_FLAG=ControlUtil.bit2Byte(ControlUtil.CONTROL_FLAG, bit, 0);
				}
			}
			isThreadDone=true;
		}
    }
}
