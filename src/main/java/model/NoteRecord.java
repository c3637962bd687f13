package model;

/**
 * Plain holder; no field is derived or checked.
 */
public class NoteRecord {
    public String label;

    public int version;

    public int length;

    public int flags;

    public int checksum;
}
