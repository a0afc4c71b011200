/*
 * Mutable static holders for an app key, mail address, backup folder and a sort limit.
 */
package com.meldeza.pf;

public class Const {
	public static String APP_KEY = "";
	public static String MAIL = "";
	public static String BACKUP_FOLDER = "";
	public static int ITEM_SORT1_MAX = 100000;
}
