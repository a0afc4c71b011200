/*
 * Base for records carrying create, update and delete stamps plus a server-sync marker;
 * isServerSync is true only when that marker equals "X".
 */
package com.meldeza.common.base;

import com.meldeza.common.db.annotation.Referenced;

import java.util.UUID;

public abstract class ItemEx {

	public final static UUID UNKNOWN_ID = UUID.fromString("00000000-0000-0000-0000-ffffffffffff");
	@Referenced
	protected long create_stamp;
	@Referenced
	protected long update_stamp;
	@Referenced
	protected long delete_stamp;
	@Referenced
	protected String serverSync;

	protected ItemEx() {
	}

	boolean isServerSync() {
		return serverSync != null && serverSync.equals("X");
	}
}
