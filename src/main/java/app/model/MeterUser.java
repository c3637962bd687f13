package app.model;

/**
 * The meter user a request is for. The ordinal is the user byte of a record request; the
 * blood-pressure reply's zero-based user number maps to User1..User4.
 */
public enum MeterUser {
    /**
     * Keep this order: the ordinal is sent, CurrentUser as 0 through AllUser as 5.
     */
    CurrentUser, User1, User2, User3, User4, AllUser
}
