/*
 * Three account kinds, each paired with a lowercase string that getValue returns.
 */
package app.chat;

public enum AccountType {
    STUDENT("student"),
    TEACHER("teacher"),
    PERSONNEL("personnel");

    String value;

    AccountType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
