/*
 * Holds one channel's minimum, centre and maximum values.
 */
package com.belveza.yeeplane.entity;

public class Control {
	public int MIN;
	public int MID;
	public int MAX;
	public Control(int min,int mid,int max){
		this.MIN=min;
		this.MID=mid;
		this.MAX=max; 
	}
}
