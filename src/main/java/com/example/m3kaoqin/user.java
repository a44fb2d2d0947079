/*
 * Read-only record of one user table row, built by ListActivity from a cursor and displayed by
 * userAdapter.
 */
package com.example.m3kaoqin;

public class user {
	private int id;
	private String name;
	private String card;
	private String className;
	/**
	 * Holds the Usertype column; userAdapter shows 1 as teacher and any other value as child.
	 */
	private int type;
	public user(int id, String name, String card,
			String className,int type) {
		super();
		this.id = id;
		this.name = name;
		this.card = card;
		this.className = className;
		this.type=type;
	}
	public int getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getCard() {
		return card;
	}
	/**
	 * Returns the Class column value.
	 */
	public String getCn() {
		return className;
	}
	public int getType() {
		return type;
	}
	
	
}
