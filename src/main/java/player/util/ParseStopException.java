/*
 * Checked SAX exception thrown to abort an XML parse before the document ends.
 */
package player.util;

import org.xml.sax.SAXException;

public class ParseStopException extends SAXException {}
