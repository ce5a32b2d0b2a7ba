/*
 * Defines the schema and column names for the devices table. Its text device_id is the parent key
 * that the device_id_fkey columns of the other tables here reference with ON DELETE CASCADE.
 */
package com.telvilix.content;

import android.net.Uri;

public interface DevicesTable
{
	public static final String TABLE_NAME = "devices";
	public static final String ROW_ID = "_id";
	/**
	 * Declared UNIQUE, which SQLite requires of a column referenced by foreign keys. A second
	 * insert with an existing device_id is silently ignored, so changing a stored device needs an
	 * update rather than an insert.
	 */
	public static final String DEVICE_ID = "device_id";
	public static final String AUTO_CFG = "auto_cfg";
	public static final String CONSUMER_TAG = "consumer_tag";
	public static final String ONLINE = "online";
	public static final String SUSPENDED = "suspended";
	public static final String MAC = "mac";

	public static final String LCD_TOP = "lcd_top";
	public static final String LCD_BOTTOM = "lcd_bottom";

	public static final String LED_ARMED = "led_armed";
	public static final String LED_BYPASS = "led_bypass";
	public static final String LED_CHIME = "led_chime";
	public static final String LED_CANCEL = "led_cancel";
	public static final String LED_EXIT = "led_exit";
	public static final String LED_FIRE = "led_fire";
	public static final String LED_POWER = "led_power";
	public static final String LED_READY = "led_ready";
	public static final String LED_STAY = "led_stay";
	public static final String LED_TROUBLE = "led_trouble";

	public static final Uri CONTENT_URI = Uri.parse("content://com.telvilix.SYSTEM_CONTENT/" + TABLE_NAME);
	/**
	 * _id aliases the rowid with AUTOINCREMENT, so ids of deleted devices are not reused. Every
	 * flag and LED column defaults to 0, and consumer_tag, mac and both LCD lines stay null until
	 * written. IF NOT EXISTS means a column added here never reaches a table that already exists.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
			+ ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ DEVICE_ID + " TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
			+ AUTO_CFG + " INTEGER DEFAULT 0, "
			+ CONSUMER_TAG + " TEXT, "
			+ ONLINE + " INTEGER DEFAULT 0, "
			+ SUSPENDED + " INTEGER " + "DEFAULT 0, "
			+ MAC + " TEXT, "
			+ LCD_TOP + " TEXT, "
			+ LCD_BOTTOM + " TEXT, "
			+ LED_ARMED + " INTEGER DEFAULT 0, "
			+ LED_BYPASS + " INTEGER DEFAULT 0, "
			+ LED_CHIME + " INTEGER " + "DEFAULT 0, "
			+ LED_CANCEL + " INTEGER " + "DEFAULT 0, "
			+ LED_EXIT + " INTEGER " + "DEFAULT 0, "
			+ LED_FIRE + " INTEGER DEFAULT 0, "
			+ LED_POWER + " INTEGER DEFAULT 0, "
			+ LED_READY + " INTEGER DEFAULT 0, "
			+ LED_STAY + " INTEGER DEFAULT 0, "
			+ LED_TROUBLE + " INTEGER DEFAULT 0"
			+ ")";
}
