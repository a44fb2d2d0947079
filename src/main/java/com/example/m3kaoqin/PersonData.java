/*
 * Mutable holder of an int id and five strings, all public.
 */
package com.example.m3kaoqin;

public class PersonData {
    public int id;
    public String icNumber;
    public String icDateTime;
    public String memberUid;
    public String picturePath;
    public String type;
}
