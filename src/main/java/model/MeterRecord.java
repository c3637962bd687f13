package model;

public class MeterRecord {
    public byte[] lastImport;
    public String serialNumber;
    public String address;

    public int id;

    public String type;

    // Returns the raw byte array of this record.
    public byte[] getLastImport() {
        return lastImport;
    }
}
