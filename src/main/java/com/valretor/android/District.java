/*
 * Reads a region table from an SQLite file shipped as an app asset and turns it into pick lists.
 * The constructor opens the database once for reading. getDistrictByUpid lists the children of a
 * parent id, getListData copies those rows into id/name maps, and alert shows the maps as a dialog
 * list that calls the given listener. getNameById looks up one name, and close releases the shared
 * handle, after which no query can run.
 */
package com.valretor.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.SimpleAdapter;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class District extends SQLiteAssetHelper {
	private static final String DATABASE_NAME = "district.db";
	private static final int DATABASE_VERSION = 1;
	private Context context;
	/**
	 * One readable handle opened in the constructor and shared by every query until close.
	 */
	private final SQLiteDatabase db;
	AlertDialog dialog = null;
	public District(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
		db = getReadableDatabase();
	}
	public Cursor getDistrictByUpid(Integer upid) {
		String sqlTables = "district";
		String[] columns = { "id", "name" };
		String sqlWhere = "upid = ?";
		// A parent id of 0 adds a filter on id to the top-level query.
		if (upid == 0) {
			sqlWhere += "AND id <= 31";
		}
		String[] paramsWhere = { upid.toString() };
		String groupBy = null;
		String having = null;
		String sortOrder = null;
		return db.query(sqlTables, columns, sqlWhere, paramsWhere, groupBy, having, sortOrder);
	}
	/**
	 * The id must exist in the table, because the first row is read straight after moveToFirst;
	 * the cursor is closed before the name is returned.
	 */
	public String getNameById(String id) {
		String sqlTables = "district";
		String[] columns = { "name" };
		String sqlWhere = "id = ?";
		String[] paramsWhere = { String.valueOf(id) };
		String groupBy = null;
		String having = null;
		String sortOrder = null;
		Cursor c = db.query(sqlTables, columns, sqlWhere, paramsWhere, groupBy, having, sortOrder);
		c.moveToFirst();
		String name = c.getString(0);
		c.close();
		return name;
	}

	/**
	 * Each map holds the string forms of "id" and "name". The cursor is walked from before its
	 * first row, so an empty result gives an empty list.
	 */
	public List getListData(Integer upid) {
		List<Map<String, String>> mapList = new ArrayList<Map<String, String>>();

		Cursor province = getDistrictByUpid(upid);
		// 准备要填入数据的内容
		int provinceIndex_id = province.getColumnIndex("id");
		int provinceIndex_name = province.getColumnIndex("name");

		// 循环遍历所有的省
		while (province.moveToNext()) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("id", province.getString(provinceIndex_id));
			map.put("name", province.getString(provinceIndex_name));
			mapList.add(map);
		}
		province.close();
		return mapList;
	}
	
	/**
	 * Shows only the "name" key of each map, and the listener gets the clicked position, which is
	 * the index in mapList. The dialog is created but not shown; the latest one is kept in the
	 * dialog field.
	 */
	public AlertDialog alert(List mapList,DialogInterface.OnClickListener listener) {
		AlertDialog.Builder listDialog = new AlertDialog.Builder(context);
		SimpleAdapter adapter = new SimpleAdapter(context, mapList, android.R.layout.simple_expandable_list_item_1, new String[] { "name" }, new int[] { android.R.id.text1 });
		listDialog.setAdapter(adapter,listener);
		dialog = listDialog.create();
		
		return dialog;
	}
	
	public void close(){
		db.close();
	}
}
