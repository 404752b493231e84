package com.wellaren.data;

/** One statistics row: its label and its formatted value. */
public class StatisticItem {
	public String label;
	public String value;
}
