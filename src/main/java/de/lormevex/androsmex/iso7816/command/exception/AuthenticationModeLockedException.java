package de.lormevex.androsmex.iso7816.command.exception;

/**
 * Unchecked, like AuthenticationFailedException: no attempts are left, the authentication mode is locked.
 */
public class AuthenticationModeLockedException extends RuntimeException {
}
