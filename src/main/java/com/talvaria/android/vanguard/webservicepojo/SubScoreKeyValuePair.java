/*
 * Holds one sub-score as an integer key and a double value. getName maps keys 1 to 10 to fixed
 * English labels and returns an empty string for any other key. The value is stored and returned
 * unchanged, with no formatting or unit handling.
 */
package com.talvaria.android.vanguard.webservicepojo;

public class SubScoreKeyValuePair {
	
	private int key;
	private double value;
	
	public int getKey() {
		return this.key;
	}
	
	public String getName() {
		
		String name = "";
		
		switch (key) {
		case(1):
			name = "Speed";
			break;
		case(2):
			name = "Smoothness";
			break;
		case(3):
			name = "Night Time Driving";
			break;
		case(4):
			name = "Peak Time Driving";
			break;
		case(5):
			name = "Confidence";
			break;
		case(6):
			name = "Call State";
			break;				
		case(7):
			name = "Reckless Events";
			break;
		case(8):
			name = "Familiar Journey";
			break;
		case(9):
			name = "Motorway Driving";
			break;
		case(10):
			name = "Congestion";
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
