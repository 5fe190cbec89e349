/*
 * Evaluates an XPath expression against a source such as a DOM node and returns its string value,
 * building a new factory and compiling the expression on every call.
 */
package com.minoza.axdroid.library.xml;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

public class XPathUtils {
    /**
     * An expression matching no node gives an empty string; invalid syntax throws
     * XPathExpressionException.
     */
    public static String evaluateString(Object source, String xpath) throws XPathExpressionException {
        XPath xPath = XPathFactory.newInstance().newXPath();
        Object result;
        result = xPath.compile(xpath).evaluate(
                source, XPathConstants.STRING);
        return (String) result;
    }
}
