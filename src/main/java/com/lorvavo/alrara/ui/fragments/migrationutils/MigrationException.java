/*
 * Unchecked exception that carries only a message, handed to RuntimeException.
 */
package com.lorvavo.alrara.ui.fragments.migrationutils;

public class MigrationException extends RuntimeException {
    public MigrationException(String message) {
        super(message);
    }
}
