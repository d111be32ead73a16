/*
 * Holds one comment entry as nine String values that are set once in the constructor and read
 * through getters. There are no setters. Ids, dates, quantities and the win number all stay text,
 * so callers parse them where they need numbers.
 */
package com.valretor.android;

public class CommentBean {

	private String period_id;
	private String item_name;
	private String period_win_created_at;
	private String comment_created_at;
	private String comment_content;
	private String period_win_number;
	private String order_quantity;
	private String user_id;
	private String user_nickname;

	/**
	 * All nine parameters are Strings, so passing them in the wrong order still compiles and
	 * silently puts values in the wrong fields.
	 */
	public CommentBean(String period_id, String item_name, String period_win_created_at, String comment_created_at,
			String comment_content, String period_win_number, String order_quantity, String user_id, String user_nickname) {
		this.period_id = period_id;
		this.item_name = item_name;
		this.period_win_created_at = period_win_created_at;
		this.comment_created_at = comment_created_at;
		this.comment_content = comment_content;
		this.period_win_number = period_win_number;
		this.order_quantity = order_quantity;
		this.user_id = user_id;
		this.user_nickname = user_nickname;
	}

	public String getPeriod_id() {
		return period_id;
	}

	public String getItem_name() {
		return item_name;
	}

	public String getPeriod_win_created_at() {
		return period_win_created_at;
	}

	public String getComment_created_at() {
		return comment_created_at;
	}

	public String getComment_content() {
		return comment_content;
	}

	public String getPeriod_win_number() {
		return period_win_number;
	}

	public String getOrder_quantity() {
		return order_quantity;
	}

	public String getUser_id() {
		return user_id;
	}

	public String getUser_nickname() {
		return user_nickname;
	}
}
