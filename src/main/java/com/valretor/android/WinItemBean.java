/*
 * Groups three TextView references with three strings, named as minute, second and millisecond
 * parts, into one mutable holder that has no logic of its own. The constructor fills all six
 * fields, and each field then has a plain getter and setter. Nothing ties a given string to a
 * given view.
 */
package com.valretor.android;

import android.widget.TextView;

public class WinItemBean {

	private TextView tvOne;
	private String minStr;
	
	private TextView tvTwo;

	private TextView tvThree;
	private String secStr;
	private String msecStr;
	
	/**
	 * The three strings are positional, in the order min, sec, msec. Passing them in another order
	 * still compiles, so callers must keep it.
	 */
	public WinItemBean(TextView one,TextView two,TextView three,String min,String sec,String mse){
		this.tvOne = one;
		this.minStr = min;
		
		this.tvTwo = two;
		
		this.tvThree = three;
		this.secStr = sec;
		this.msecStr = mse;
		
	}

	public TextView getTvOne() {
		return tvOne;
	}

	public TextView getTvTwo() {
		return tvTwo;
	}

	public TextView getTvThree() {
		return tvThree;
	}
	public String getSecStr() {
		return secStr;
	}

	public String getMsecStr() {
		return msecStr;
	}

	public String getMinStr() {
		return minStr;
	}

	public void setTvOne(TextView tvOne) {
		this.tvOne = tvOne;
	}

	public void setTvTwo(TextView tvTwo) {
		this.tvTwo = tvTwo;
	}

	public void setTvThree(TextView tvThree) {
		this.tvThree = tvThree;
	}
	public void setSecStr(String secStr){
		this.secStr = secStr;
	}
	public void setMsecStr(String msecStr) {
		this.msecStr = msecStr;
	}

	public void setMinStr(String minStr) {
		this.minStr = minStr;
	}
	
	

	

}
