/*
 * SAX handler that ignores fatal errors and logs warnings and recoverable errors to standard
 * error. It rethrows recoverable errors only when built with validating true.
 */
package zenvizo.convert;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

class ErrorHandler extends DefaultHandler {
    boolean validate = false;

    ErrorHandler(boolean validating) {
        validate = validating;
    }

    public void fatalError(SAXParseException exception) throws SAXException {
        // ignored here
    }

    public void error(SAXParseException e) throws SAXException {
        System.err.println("RECOVERABLE ERROR:" + e);
        if (validate)
            throw e;
    }

    public void warning(SAXParseException e) throws SAXException {
        System.err.println("WARNING:" + e);
    }
}
