/*
 * Reports whether some condition currently holds, as a single boolean check.
 */
package app.drive;

public interface Condition { boolean isSatisfied(); }
