/*
 * Unchecked exception thrown when the service supplier cannot build an IdpService.
 */
package io.bitbucket.gofrank.idp.runtime.exceptions;

public class IdpBuildException extends RuntimeException {
    public IdpBuildException(String message) {
        super(message);
    }
}
