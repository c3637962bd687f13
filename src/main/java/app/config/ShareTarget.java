/*
 * Three plain constants naming share choices, one being Cancel, with no fields.
 */
package app.config;

public enum ShareTarget {

    Facebook,
    Email,
    Cancel;
}
