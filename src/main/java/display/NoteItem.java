/*
 * A single note's text, held in a public field with no logic.
 */
package display;

public class NoteItem {
    public String text;
}
