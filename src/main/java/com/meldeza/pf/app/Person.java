package com.meldeza.pf.app;

import android.graphics.Color;

import com.meldeza.common.base.Date;
import com.meldeza.common.base.ItemEx;
import com.meldeza.common.db.annotation.PrimaryKey;
import com.meldeza.common.db.annotation.Referenced;
import com.meldeza.common.i.ICloneable;
import com.meldeza.pf.helpers.PersonHelper;

import java.util.Comparator;
import java.util.UUID;

public class Person extends ItemEx implements ICloneable<Person> {
	public static final int NOT_IS_HEAD = 0;
	public static final int IS_HEAD = 1;

	public Person() {
	}

	/**
	 * Sets six fields. activeBy, hidden and refPersonId stay null, so the new person counts as
	 * active on every date and as not hidden.
	 */
	public Person(UUID id, String name, int roleId, String photo, int color, int sort1) {
		this.uuid = id;
		this.name = name;
		this.roleId = roleId;
		this.photo = photo;
		this.color = color;
		this.sort1 = sort1;
	}

	@Override
	public Person clone() {
		Person copy = new Person();
		copy.uuid = this.uuid;
		copy.activeBy = this.activeBy;
		copy.hidden = this.hidden;
		copy.roleId = this.roleId;
		copy.name = this.name;
		copy.photo = this.photo;
		copy.color = this.color;
		copy.sort1 = this.sort1;
		copy.refPersonId = this.refPersonId;
		return copy;
	}

	@PrimaryKey
	private UUID uuid;

	public UUID getId() {
		return uuid;
	}

	public void setId(UUID id) {
		this.uuid = id;
	}

	@Referenced
	private Date activeBy;

	public Date getActiveBy() {
		return activeBy;
	}

	public void setActiveBy(Date activeBy) {
		this.activeBy = activeBy;
	}

	/**
	 * A null activeBy means the person has no end date and the argument is never read. Otherwise a
	 * date equal to activeBy still counts as active and any later date does not. date must be
	 * non-null when activeBy is set.
	 */
	public boolean isActiveOnDate(Date date) {
		return activeBy == null || date.beforeOrEqual(activeBy);
	}

	@Referenced
	private String hidden;

	/**
	 * Both null and "" mean visible; any other value, whatever it says, means hidden.
	 */
	public boolean isHidden() {
		return hidden != null && !hidden.equals("");
	}

	/**
	 * Turns null into "" so callers can compare the status without a null check.
	 */
	public String getHiddenStatus() {
		return hidden == null ? "" : hidden;
	}

	public void setHiddenStatus(@ItemAttr.HiddenStatus String hidden) {
		this.hidden = hidden;
	}

	@Referenced
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Referenced
	private int sort1;

	public int getSort1() {
		return sort1;
	}

	public void setSort1(int sort1) {
		this.sort1 = sort1;
	}

	@Referenced
	private int color;

	public int getPersonColor() {
		return color;
	}

	public void setPersonColor(int color) {
		this.color = color;
	}

	@Referenced
	private String photo;

	public String getPhoto() {
		return photo;
	}

	public static String photoToUri(String photo) {
		if (photo.contains("icon://")) {
			int avatarId = Integer.parseInt(photo.replace("icon://", ""));
			photo = PersonHelper.getInstance().getAvatarUriById(avatarId);
		}
		return photo;
	}

	public String getPhotoUri() {
		return photoToUri(photo);
	}

	public void setPersonIcon(int avatarId) {
		this.photo = "icon://" + avatarId;
	}

	public void setPersonPhoto(String photo) {
		this.photo = photo;
	}

	@Referenced
	private int roleId;

	public int getRoleId() {
		return roleId;
	}

	public void setRoleId(int roleId) {
		this.roleId = roleId;
	}

	/**
	 * With the PersonRole ids, this is true for INDEFINITE (-1) and for the household types 1–4.
	 * It is false for every member role from 11 up.
	 */
	public boolean isHead() {
		return roleId < 10;
	}

	@Referenced
	private UUID refPersonId;

	public UUID getRefPersonId() {
		return refPersonId;
	}

	public void setRefPersonId(UUID refPersonId) {
		this.refPersonId = refPersonId;
	}

	public static Person create(int roleId) {
		return new Person(null, "", roleId, "", Color.parseColor("#CCCCCC"), 0);
	}

	public static Person create(int roleId, int color) {
		return new Person(null, "", roleId, "", color, 0);
	}

	/**
	 * The photo is built in icon form from the role's avatar id, and the color comes from the
	 * role. A role from the fallback branch of getRoleById gives roleId -1 here.
	 */
	public static Person create(PersonRole role) {
		return new Person(null, "", role.getId(), "icon://" + role.getAvatarId(), role.getColor(), 0);
	}

	/**
	 * Orders persons by ascending sort1; equal values compare as 0.
	 */
	public static final Comparator<Person> orderBySort1 = (p1, p2) -> p1.sort1 - p2.sort1;
}
