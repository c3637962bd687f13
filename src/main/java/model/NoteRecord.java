/*
 * Plain data holder for note text, tied to a medical record id with a category.
 */
package model;

public class NoteRecord {
    public String content;

    public int id;

    public int medicalRecordId;

    public int category;

    public int isDemo;
}
