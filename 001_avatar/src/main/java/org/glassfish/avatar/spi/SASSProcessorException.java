/*
 * Unchecked exception for SASS processing failures, so callers need not declare it; constructors
 * take a cause, a message, or both.
 */
package org.glassfish.avatar.spi;

public class SASSProcessorException extends RuntimeException {
    
    public SASSProcessorException(Throwable cause) {
        
        super(cause);
    }
    
    public SASSProcessorException(String message) {
        
        super(message);
    }
    
    public SASSProcessorException(String message, Throwable cause) {
        
        super(message, cause);
    }
}
