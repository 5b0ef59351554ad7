/*
 * Holds one statistic as an integer key and a double value, and turns them into a label and a
 * display string. getStatDisplayValue maps the key to a unit code through getStatUnit. It then
 * formats the value for that unit, reading the imperial-units setting from SettingsUtils for
 * distance and speed. getStatName maps the same keys to fixed English labels.
 */
package com.talvaria.android.vanguard.webservicepojo;

import android.content.Context;

import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.wunelliutilities.ConversionUtils;
import com.talvaria.android.wunelliutilities.MathUtils;

public class StatKeyValuePair {
	
	private int key;
	private double value;
	
	// Maps the stat key to the display unit used by getStatDisplayValue
	private int getStatUnit() {
		// Unit codes read by getStatDisplayValue: 1 speed, 2 distance, 3 seconds as an H:M:S
		// string, 4 rounded whole number, 5 yes/no, 6 percentage. Any key not listed falls through
		// to 7, which is printed as the raw double.
		switch(key) {
		case (2):
			return 2;

		case (3):
			return 5;
			
		case (4):
			return 4;
			
		case (6):
			return 4;

		case (10):
			return 4;

		case (1):
			return 6;

		case (5):
			return 4;

		case (7):
			return 3;
			
		case (8):
			return 1;
			
		case (9):
			return 1;
		case (11):
			return 2;
		case (12):
			return 3;
			
		}
		
		return 7;
	}
	
	public int getKey() {
		return this.key;
	}
	
	public String getStatDisplayValue(Context context) {
		
		boolean imperial = SettingsUtils.getShowImperial(context);

		double d = this.value;
		
		String string = "";
		
		// -99 is checked before any unit formatting, so it shows as N/A for every key, including
		// percentage and yes/no stats.
		if (d == -99) {
			
			string = "N/A";
			
		} else {
		
		switch (getStatUnit()) {
		
		case (2):
			
			if (imperial) {
				
				d = ConversionUtils.MetersToMiles(d);
				string = "mi";
				
			} else {
				
				d = d/1000;
				string = "km";
				
			}		
			
			// Both branches leave d in the chosen unit and the suffix in string, so the rounded
			// number goes in front of the suffix. For example, 12345 metres in metric gives d =
			// 12.345 with "km".
			string = MathUtils.RoundDoubleThreshold(d, 100, 1) + string;
				
			break;
			
			
		case (1):
			
			if (imperial) {
				string = MathUtils.RoundDouble(ConversionUtils.MPSToMPH(d)) + "mph";
			} else {
				string = MathUtils.RoundDouble(ConversionUtils.MPSToKPH(d)) + "kph";
			}
			
			break;
			
		case (3):
			
			string = ConversionUtils.SecondsToHMSString(Math.round(d));
			
			break;
			
		case (6):

			// The value is treated as a fraction: 0.456 becomes Math.round(45.6) = 46, shown as
			// "46%".
			string = Math.round(d * 100) + "%";

			break;


		case (5):

			// This is an exact comparison: only 0 gives "No", and any other value, even 0.001,
			// gives "Yes".
			string = d == 0 ? "No" : "Yes";

			break;


		case (4):
			
			string = String.valueOf((Math.round(d)));
			
			break;			

		default:

			// Unit 7 lands here, so an unmapped key prints Java's default double text, for example
			// "3.0".
			string = String.valueOf(d);
			
			break;
		}
		
		}
		
		return string;

	}
	
	public String getStatName() {
		
		// Keys without a case return this empty string rather than null.
		String name = "";
		
		switch(key) {
		case (2):
			name = "Distance";
			break;

		case (3):
			name = "Threshold Complete";
			break;
			
		case (4):
			name = "Freshness";
			break;
			
		case (6):
			name = "Journey Count";
			break;

		case (10):
			name = "Longest Journey Id";
			break;

		case (1):
			name = "Score";
			break;

		case (5):
			name = "Unique Days Count";
			break;

		case (7):
			name = "Duration";
			break;
		case (8):
			name = "Max Speed";
			break;
		case (9):
			name = "Avg Speed";
			break;
		case (11):
			name = "Longest Journey Distance";
			break;
		case (12):
			name = "Longest Journey Duration";
			break;
		}
		
		return name;
	}

	public double getValue() {
		return this.value;
	}
	
	public void setKey(int key) {
		this.key = key;
	}
	
	public void setValue(double value) {
		this.value = value;
	}	
	
}
