package model;

public class MeterRecord {
    public byte[] payload;
    public String name;
    public String address;

    public int code;

    public String type;

    // Returns the raw byte array of this record.
    public byte[] getBytes() {
        return payload;
    }
}
