/*
 * An immutable object whose six fields match the columns of the notup table. The constructor sets
 * every field, and the rest of the class is plain getters.
 */
package com.example.m3kaoqin;

public class saves {
	 private int id;
	 private String icNumber;
	 private String icDateTime;
	 private String memberUid;
	 private String picData;
	 private int  utype;
	/**
	 * The arguments follow the notup column order: id, icNumber, icDateTime, memberUid, picData,
	 * Usertype.
	 */
	public saves(int id, String icNumber, String icDateTime,String memberUid, String picData, int utype) {
		super();
		this.id = id;
		this.icNumber = icNumber;
		this.icDateTime = icDateTime;
		this.memberUid = memberUid;
		this.picData = picData;
		this.utype= utype;
	}
	
	public int getId() {
		return id;
	}

	public String getIcNumber() {
		return icNumber;
	}

	public String getIcDateTime() {
		return icDateTime;
	}

	public String getMemberUid() {
		return memberUid;
	}

	public String getPicData() {
		return picData;
	}
    public int getUtype(){
    	return utype;
    }
	
}
