package model;

/**
 * Plain holder; startIndex and endIndex are not checked against data.
 */
public class SettingItem {
    public byte[] data;
    public String tag;
    public float ratio;
    public int startIndex;
    public String title;
    public int endIndex;
}
