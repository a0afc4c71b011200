/*
 * Holds a toolbar's look and content: colors for the status bar, background, divider and text, a
 * background drawable for image buttons, an optional navigation button, left and right element
 * lists and a press listener. Text color and button background are pushed into elements at the
 * moment they are added, not later. So setTextColor and setImageBtnBackground must be called
 * before addLeftElement, addRightElement or setNavButton to take effect. ToolbarConfigFactory
 * fills the colors from a ToolbarStyle, and callers then add elements.
 */
package com.meldeza.common.ui.widgetsex.toolbar;

import android.graphics.Color;
import android.graphics.Typeface;

import com.meldeza.common.R;

import java.util.ArrayList;
import java.util.List;

public class ToolbarConfig {

	/**
	 * Color ints that stay 0, which is fully transparent, unless set; ToolbarConfigFactory fills
	 * them from resolved resources.
	 */
	private int statusBarColor;
	private int backgroundColor;
	private int dividerColor;

	private int textColor = Color.BLACK;
	/**
	 * Drawable resource id given to each ToolbarImageButton as it is added or set as the nav
	 * button.
	 */
	private int imageBtnBackgroundResId = R.drawable.__cm_btn_toolbar_regular;

	private ToolbarElement navButton;
	private List<ToolbarElement> leftElements = new ArrayList<ToolbarElement>();
	private List<ToolbarElement> rightElements = new ArrayList<ToolbarElement>();

	private ToolbarListener toolbarListener;

	public int getStatusBarColor() {
		return this.statusBarColor;
	}
	public void setStatusBarColor(int statusBarColor) {
		this.statusBarColor = statusBarColor;
	}

	public int getBackgroundColor() {
		return this.backgroundColor;
	}
	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public int getDividerColor() {
		return this.dividerColor;
	}
	public void setDividerColor(int dividerColor) {
		this.dividerColor = dividerColor;
	}

	public int getTextColor() {
		return textColor;
	}
	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public void setImageBtnBackground(int imageBtnBackgroundResId) {
		this.imageBtnBackgroundResId = imageBtnBackgroundResId;
	}

	public ToolbarElement getNavButton() {
		return navButton;
	}
	public void setNavButton(ToolbarElement navButton) {
		this.navButton = navButton;
		// A null button fails the instanceof test, so clearing the nav button works; unlike the
		// add methods, no text color is applied here.
		if(navButton instanceof ToolbarImageButton) {
			navButton.setBackgroundResource(this.imageBtnBackgroundResId);
		}
	}

	public List<ToolbarElement> getLeftElements() {
		return leftElements;
	}
	public List<ToolbarElement> getRightElements() {
		return rightElements;
	}

	/**
	 * Restyles the element in place before storing it; anything put straight into
	 * getLeftElements() skips this step.
	 */
	public void addLeftElement(ToolbarElement element) {
		if(element instanceof ToolbarText) {
			((ToolbarText)element).setTextColor(textColor);
		}
		if(element instanceof ToolbarImageButton) {
			element.setBackgroundResource(this.imageBtnBackgroundResId);
		}
		leftElements.add(element);
	}
	public void addRightElement(ToolbarElement element) {
		if(element instanceof ToolbarText) {
			((ToolbarText)element).setTextColor(textColor);
		}
		if(element instanceof ToolbarImageButton) {
			element.setBackgroundResource(this.imageBtnBackgroundResId);
		}
		rightElements.add(element);
	}

	public ToolbarListener getToolbarListener() {
		return toolbarListener;
	}
	public void setToolbarListener(ToolbarListener toolbarListener) {
		this.toolbarListener = toolbarListener;
	}

	/**
	 * Sets a pixel size and, only when non-null, a typeface on the ToolbarText entries of the left
	 * list.
	 */
	void setTextStyle(int textSize, Typeface typeface) {
		for(ToolbarElement element : leftElements) {
			if(element instanceof ToolbarText) {
				ToolbarText toolbarText = (ToolbarText)element;
				toolbarText.setTextSize(textSize);
				if(typeface != null) {
					toolbarText.setTypeface(typeface);
				}
			}
		}
	}
}
