/*
 * Immutable holder for a row's text, drawable id and state, each set once in the constructor and
 * read through getters.
 */
package com.valretor.android.wxapi;

public class ItemBean {

	private String text;
	private int drawableID;
	private int state;

	public ItemBean(String text, int drawableID, int state) {
		this.text = text;
		this.drawableID = drawableID;
		this.state = state;
	}

	public String getText() {
		return text;
	}

	public int getDrawableID() {
		return drawableID;
	}

	public int getState() {
		return state;
	}
}
