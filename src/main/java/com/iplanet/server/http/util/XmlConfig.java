package com.iplanet.server.http.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a configuration file into a tree of XmlNode. An external DTD that the DOCTYPE names is
 * not read, so a file may name one that is not there.
 */
public class XmlConfig
{
    private final String fileName;
    private XmlNode root;

    public XmlConfig(String fileName)
    {
        this.fileName = fileName;
    }

    /** Parses the file and returns its root element. */
    public XmlNode parseConfig() throws IOException
    {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            SAXParser parser = factory.newSAXParser();
            parser.parse(new File(fileName), new DefaultHandler() {
                private Locator locator;
                private final Deque open = new ArrayDeque();

                public void setDocumentLocator(Locator locator)
                {
                    this.locator = locator;
                }

                public void startElement(String uri, String localName, String qName, Attributes attributes)
                {
                    int line = locator == null ? 0 : locator.getLineNumber();
                    XmlNode current = (XmlNode) open.peek();
                    XmlNode node = new XmlNode(current, qName, "", fileName, line);
                    for (int i = 0; i < attributes.getLength(); i++)
                        node.addChild(attributes.getQName(i), attributes.getValue(i), fileName, line);
                    if (current == null)
                        root = node;
                    else
                        current.addChild(node);
                    open.push(node);
                }

                public void endElement(String uri, String localName, String qName)
                {
                    open.pop();
                }
            });
            return root;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(fileName + ": " + e.getMessage(), e);
        }
    }

    /** The node of that name: the root itself, or its first child element of that name. */
    public XmlNode findConfig(String name)
    {
        return root == null ? null : root.findConfig(name);
    }
}
