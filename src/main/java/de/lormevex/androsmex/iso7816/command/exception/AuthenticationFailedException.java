/*
 * Unchecked exception that carries how many authentication attempts remain, read back through its
 * getter.
 */
package de.lormevex.androsmex.iso7816.command.exception;

public class AuthenticationFailedException extends RuntimeException {
    private int attemptsLeft;

    public AuthenticationFailedException(int attemptsLeft) {
        this.attemptsLeft = attemptsLeft;
    }

    public int getAttemptsLeft() {
        return attemptsLeft;
    }
}
