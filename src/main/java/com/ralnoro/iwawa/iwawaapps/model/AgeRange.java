/*
 * Mutable pair of ages with no validation, so nothing keeps startAge at or below endAge; both
 * default to 0.
 */
package com.ralnoro.iwawa.iwawaapps.model;

public class AgeRange
{
    private int startAge;
    private int endAge;


    //getter and setter methods


    public int getStartAge()
    {
        return startAge;
    }

    public void setStartAge(int startAge)
    {
        this.startAge = startAge;
    }

    public int getEndAge()
    {
        return endAge;
    }

    public void setEndAge(int endAge)
    {
        this.endAge = endAge;
    }
}
