/*
 * Builds a SOAP envelope as an XML string by appending fragments in call order, with every child
 * element under the tem prefix. Callers begin with startEnvelope, add nested elements with
 * startElement and endElement and leaf elements with addAttribute, finish with endEnvelope, and
 * then read the text with toString. mElemTagList works as a stack of open tag names, so endElement
 * always closes the innermost one.
 */
package com.cyvetix.pdfcompressor;

import java.util.ArrayList;

public class SOAPMessage
{
    private static final String TAG = "ConversionApp";

    private StringBuilder mSoapMessage = new StringBuilder("");
    private ArrayList<String> mElemTagList = new ArrayList<>();

    /**
     * Writes a complete leaf element in one call without touching the open-tag stack; for example,
     * ("id", "7") gives <tem:id>7</tem:id>.
     */
    public SOAPMessage addAttribute(String attr, String value)
    {
        mSoapMessage.append("<tem:");
        mSoapMessage.append(attr);
        mSoapMessage.append(">");
        mSoapMessage.append(value);
        mSoapMessage.append("</tem:");
        mSoapMessage.append(attr);
        mSoapMessage.append(">");
        return this;
    }

    public SOAPMessage append(String other)
    {
        mSoapMessage.append(other);
        return this;
    }

    public SOAPMessage endElement()
    {
        mSoapMessage.append("</tem:");
        mSoapMessage.append(mElemTagList.get(mElemTagList.size() - 1));
        mSoapMessage.append(">");
        mElemTagList.remove(mElemTagList.size() - 1);
        return this;
    }

    public SOAPMessage endEnvelope()
    {
        mSoapMessage.append("</soapenvm:Body></soapenvm:Envelope>");
        return this;
    }

    public SOAPMessage startElement(String tagName)
    {
        mElemTagList.add(tagName);
        mSoapMessage.append("<tem:");
        mSoapMessage.append(tagName);
        mSoapMessage.append(">");
        return this;
    }

    /**
     * The method argument followed by a slash becomes the namespace URI bound to the tem prefix.
     */
    public SOAPMessage startEnvelope(String method)
    {
        mSoapMessage.append("<soapenvm:Envelope xmlns:soapenvm=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"");
        mSoapMessage.append(method);
        mSoapMessage.append("/\"><soapenvm:Header/><soapenvm:Body>");
        return this;
    }

    @Override
    public String toString()
    {
        return mSoapMessage.toString();
    }
}
