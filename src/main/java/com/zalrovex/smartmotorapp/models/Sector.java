/*
 * A numbered sector holding an ordered list of parameter resource ids, filled by index. The copy
 * constructor builds a separate list with the same ids, so later edits to one sector's list do not
 * affect the other. getParameterResIds returns the live list itself.
 */
package com.zalrovex.smartmotorapp.models;

import java.util.ArrayList;

public class Sector {

	private int number = 0;
	private ArrayList<Integer> parameterResIds = null;

	public Sector(int number) {
		this.number = number;
		this.parameterResIds = new ArrayList<Integer>();
	}

	public Sector(Sector sec){
		this.number = sec.getNumber();
		this.parameterResIds = new ArrayList<Integer>();
		// Copies in index order, so each add(i, …) appends.
		for(int i = 0; i < sec.getParameterResIds().size(); i++)
			this.parameterResIds.add(i, sec.getParameterResIdAtIndex(i));
	}

	public int getNumber() {
		return this.number;
	}

	public void clearResIdList() {
		this.parameterResIds.clear();
	}

	public void addParameterResIdAtIndex(int index, int parameterResId) {
		this.parameterResIds.add(index, parameterResId);
	}

	public int getParameterResIdAtIndex(int index) {
		return this.getParameterResIds().get(index);
	}

	public ArrayList<Integer> getParameterResIds() {
		return this.parameterResIds;
	}
}
