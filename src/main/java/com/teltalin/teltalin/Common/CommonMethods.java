/*
 * Turns a possibly null object into a string, giving an empty string for null.
 */
package com.teltalin.teltalin.Common;

public class CommonMethods
{
    public static String SafeToString(Object val)
    {
        return (val == null ? "" : val.toString());
    }

}
