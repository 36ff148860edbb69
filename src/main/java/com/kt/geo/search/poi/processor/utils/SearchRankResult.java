/*
 * Plain holder for five int counters, each set through the constructor and readable and
 * replaceable through its own getter and setter. No method checks or combines the values. toString
 * prints all five in constructor order, which helps when logging or comparing results.
 */
package com.kt.geo.search.poi.processor.utils;

public class SearchRankResult {
	private int first;
	private int second;
	private int previous_empty;
	private int current_empty;
	private int both_empty;
	
	public SearchRankResult(int first, int second, int previous_empty, int current_empty, int both_empty) {		
		this.first = first;
		this.second = second;
		this.previous_empty = previous_empty;
		this.current_empty = current_empty;
		this.both_empty = both_empty;
	}
	
	public void setFirst(int first) {
		this.first = first;
	}
	public void setSecond(int second) {
		this.second = second;
	}
	public void setPrevious_empty(int previous_empty) {
		this.previous_empty = previous_empty;
	}
	public void setCurrent_empty(int current_empty) {
		this.current_empty = current_empty;
	}
	public void setBoth_empty(int both_empty) {
		this.both_empty = both_empty;
	}
	public int getFirst() {
		return first;
	}
	public int getSecond() {
		return second;
	}
	public int getPrevious_empty() {
		return previous_empty;
	}
	public int getCurrent_empty() {
		return current_empty;
	}
	public int getBoth_empty() {
		return both_empty;
	}
	@Override
	public String toString() {
		return "SearchRankResult(first=" + getFirst() + ", second=" + getSecond() + ", previous_empty=" + getPrevious_empty() + ", current_empty="
				+ getCurrent_empty() + ", both_empty=" + getBoth_empty() + ")";
	}
	


}
