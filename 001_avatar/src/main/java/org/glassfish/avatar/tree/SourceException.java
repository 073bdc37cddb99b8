package org.glassfish.avatar.tree;

public class SourceException extends Exception {

    private Source source;
    private String message;

    public SourceException(Source source, String message) {
        this.source = source;
        this.message = message;
    }

    /**
     * Formats as "message: source.", and a null source prints as "null".
     */
    @Override
    public String getMessage() {
        StringBuilder b = new StringBuilder();
        b.append(message);
        b.append(": ");
        b.append(source);
        b.append('.');
        return b.toString();
    }
}
