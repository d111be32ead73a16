/*
 * Bundles the cart screen's views, the shared Common application object, a Toast and a list of row
 * maps so they can be passed around as one object. Everything is set once in the constructor and
 * only read through getters; the single changeable value is the isFromLong flag.
 */
package com.valretor.android;

import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;

public class DeleteBean {
	private TextView cart_sum_number_textView, cart_sum_money_textView, cart_compute_textView;
	private RelativeLayout tab_cart_relativeLayout1, item_show_relativeLayout9, item_show_relativeLayout8;
	private Common common;
	private Toast toast;
	/**
	 * Starts false; only setisFromLong changes it and only getIsFromLong reads it.
	 */
	private boolean isFromLong = false;
	private List<HashMap<String, Object>> _List;

	/**
	 * Keeps the references exactly as given, so the list and views stay shared with the caller and
	 * a change made on either side is seen by both.
	 */
	public DeleteBean(TextView cart_sum_number_textView, TextView cart_sum_money_textView, TextView cart_compute_textView, RelativeLayout tab_cart_relativeLayout1,
			RelativeLayout item_show_relativeLayout9, RelativeLayout item_show_relativeLayout8, Common common, Toast toast, List<HashMap<String, Object>> _List) {
		this.cart_sum_number_textView = cart_sum_number_textView;
		this.cart_sum_money_textView = cart_sum_money_textView;
		this.cart_compute_textView = cart_compute_textView;
		this.tab_cart_relativeLayout1 = tab_cart_relativeLayout1;
		this.item_show_relativeLayout9 = item_show_relativeLayout9;
		this.item_show_relativeLayout8 = item_show_relativeLayout8;
		this.common = common;
		this.toast = toast;
		this._List = _List;
	}

	public TextView getCart_sum_number_textView() {
		return cart_sum_number_textView;
	}

	public TextView getCart_sum_money_textView() {
		return cart_sum_money_textView;
	}

	public TextView getCart_compute_textView() {
		return cart_compute_textView;
	}

	public RelativeLayout getTab_cart_relativeLayout1() {
		return tab_cart_relativeLayout1;
	}

	public RelativeLayout getItem_show_relativeLayout9() {
		return item_show_relativeLayout9;
	}

	public RelativeLayout getItem_show_relativeLayout8() {
		return item_show_relativeLayout8;
	}

	public Common getCommon() {
		return common;
	}

	public Toast getToast() {
		return toast;
	}

	public List<HashMap<String, Object>> get_List() {
		return _List;
	}

	public boolean getIsFromLong() {
		return isFromLong;
	}

	/**
	 * Sets the flag read by getIsFromLong; no other field changes after construction.
	 */
	public void setisFromLong(boolean isfromLong) {
		this.isFromLong =  isfromLong;
	}
}
