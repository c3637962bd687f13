/*
 * Plain data holder for a named setting with several typed value fields and a valueType.
 */
package model;

public class SettingItem {
    public byte[] byteValue;
    public String name;
    public float floatValue;
    public int valueType;
    public String stringValue;
    public int intValue;
}
