/*
 * Keeps a list of day numbers, parsed from tokens such as "1-3,5", and prints it back either as
 * such a token or as day-of-week titles with runs collapsed. toggleDay and addDay keep the list
 * sorted, which the printer's run detection needs. The string constructor keeps input order and
 * any duplicates.
 */
package com.cybetec.services.data.airdr.utils;

import com.cybetec.util.parser.ParseUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DayRange {

	private List<Integer> list = new ArrayList<Integer>();
	
	public DayRange() {
	}
	
	public DayRange(DayRange r) {
		this.list = new ArrayList<Integer>(r.list);
	}

	/**
	 * Each comma part is a single day or an inclusive a-b span. Unparsable numbers become 0, a
	 * span whose start exceeds its end adds nothing, and extra dashes are ignored beyond the first
	 * two pieces.
	 */
	public DayRange(String s) {
		String[] ss = s.split(",");
		for (int i=0; i<ss.length; i++) {
			if (ss[i].contains("-")) {
				String[] ss2 = ss[i].split("-");
				int d1 = ParseUtils.parseInteger(ss2[0], 0);
				int d2 = ParseUtils.parseInteger(ss2[1], 0);
				for (int d=d1; d <= d2; d++) {
					list.add(d);
				}
			} else {
				int d = ParseUtils.parseInteger(ss[i], 0);
				list.add(d);
			}
		}
	}
	
	public boolean containsDay(Integer day) {
		return list.contains(day);
	}
	
	/**
	 * Always returns true; remove drops the value rather than an index because day is an Integer
	 * object.
	 */
	public boolean toggleDay(Integer day) {
		if (!containsDay(day)) {
			list.add(day);
		} else {
			list.remove(day);
		}
		Collections.sort(list);
		return true;
	}
	
	public void addDay(Integer day) {
		if (!containsDay(day)) {
			list.add(day);
			Collections.sort(list);
		}
	}
	
	public String toToken() {
		return new Printer() {
			@Override
			String printDay(int day) {
				return String.valueOf(day);
			}
			
			@Override
			String printDash() {
				return "-";
			}
			
			@Override
			String printComma() {
				return ",";
			}
		}.print();
	}

	@Override
	public String toString() {
		return new Printer() {
			@Override
			String printDay(int day) {
				return AirDrUtils.getDayOfWeekTitle(day);
			}
			
			@Override
			String printDash() {
				return " - ";
			}
			
			@Override
			String printComma() {
				return ", ";
			}
		}.print();
	}

	public boolean intersect(DayRange r) {
		for (int day : list) {
			if (r.list.contains(day)) {
				return true;
			}
		}
		return false;
	}

	public boolean isEmpty() {
		return list.isEmpty();
	}
	
	private abstract class Printer {
		
		/**
		 * A gap over 1 starts a new comma item. In a run of consecutive days only the last is
		 * printed, after a dash when three or more days are joined and a comma for two. A repeated
		 * day prints nothing. For example, 1,2,3,5,6 prints 1-3,5,6.
		 */
		String print() {
			int prevDay = -1;
			boolean rangeMode = false;
			StringBuilder sb = new StringBuilder();
			int size = list.size();
			for (int i=0; i<size; ++i) {
				int day = list.get(i);
				int nextDay = i < size - 1 ? list.get(i + 1) : -1;
				if (prevDay == -1) {
					sb.append(printDay(day));
				} else {
					int d = day - prevDay;
					if (d > 1) {
						sb.append(printComma());
						sb.append(printDay(day));
						rangeMode = false;
					} else if (d == 1) {
						if (nextDay - day == 1) {
							rangeMode = true;
						} else {
							if (rangeMode) {
								sb.append(printDash());
							} else {
								sb.append(printComma());
							}
							sb.append(printDay(day));
						}
					}
				}
				prevDay = day;
			}
			return sb.toString();
		}
		
		abstract String printDash();
		abstract String printComma();
		abstract String printDay(int day);
	};
	
	

}
