/*
 * Holds an activity result that does not depend on the provider: an int type from the constants
 * below, a name, an optional remark and an extras Bundle, with defaults that describe an unknown
 * activity.
 */
package com.talvaria.android.vanguard.activityrecognition;

import android.os.Bundle;

/**
 * {@link com.google.android.gms.location.ActivityRecognitionResult}和
 * {@link com.amap.api.location.ActivityRecognitionResult}的公共封装类.
 * <p>
 * 目前仅仅使用如下字段
 * {@link VanguardActivityRecognitionResult#getName()}
 * {@link VanguardActivityRecognitionResult#getType()}
 * 然后获取额外信息{@link VanguardActivityRecognitionResult#getExtrats()}
 */
public class VanguardActivityRecognitionResult {

	/**
	 * The instance initializer puts SPEED 0.0 here. setExtrats replaces the whole Bundle, so that
	 * default is lost unless the new Bundle carries SPEED.
	 */
	private Bundle extras = new Bundle();

	/**
	 * type and name start out matching, but their setters are independent, so changing one leaves
	 * the other as it was.
	 */
	private int type= UNKNOWN;
	private String name="UNKNOWN";
	private String remark;

	{
		extras.putDouble("SPEED",0.0);
	}

	public static final int IN_VEHICLE = 0;
	public static final int ON_BICYCLE = 1;
	public static final int ON_FOOT = 2;
	public static final int STILL = 3;
	public static final int UNKNOWN = 4;
	public static final int TILTING = 5;
	public static final int WALKING = 7;
	public static final int RUNNING = 8;


	public Bundle getExtrats() {
		return extras;
	}

	public String getName() {
		return name;
	}

	public String getRemark() {
		return remark;
	}

	public int getType() {
		return type;
	}

	public void setExtrats(Bundle extrats) {
		this.extras = extrats;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setType(int type) {
		this.type = type;
	}
}
