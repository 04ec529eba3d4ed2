/*
 * Prints each RECODER exception to standard error as warning or error lines, depending on whether
 * isIgnorable accepts it.
 */
package WelreFen;

import recoder.service.DefaultErrorHandler;

class TErrorHandler extends DefaultErrorHandler {

    public TErrorHandler() {
	// Sets the error threshold to one million.
	setErrorThreshold(1000000);
    }
    
    @Override
    protected void errorMessage(Exception exception) {
        String headline = exception.getClass().getName();
        // Keeps the simple name, so java.io.IOException gives IOException; a name without a dot
        // stays whole because lastIndexOf returns -1.
        headline = headline.substring(headline.lastIndexOf('.') + 1);
        final boolean isWarning = isIgnorable(exception);

        // Without a message the headline stands in for it; each line of a multi-line message is
        // printed with its own prefix.
        String message = exception.getMessage() != null ? exception.getMessage() : headline;
        String[] messages = message.split("\n");
        for (int i = 0; i < messages.length; i++) {
            String msg = messages[i];
             if (isWarning) {
                System.err.println("***WARNING: " +
                    msg);
            } else {
                System.err.println("***ERROR: " +
                    msg);
            }
        }
        // A closing prefix-only line, plus its embedded newline, separates reports.
        if (isWarning) {
            System.err.println("***WARNING: \n");
        } else {
            System.err.println("***ERROR: \n");
        }
    }

    /**
     * Left empty, so the exit action does nothing.
     */
    @Override
    protected void exitAction() {
    }
}
