package com.iplanet.server.http.util;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One node of a configuration tree: an element, or an attribute of its parent element. An element
 * keeps its children in order; parsed attributes come before elements.
 */
public class XmlNode
{
    private String name;
    private String value;
    private String file;
    private int line;
    private XmlNode parent;
    private boolean attribute;
    private final List children = new ArrayList();

    public XmlNode()
    {
        this(null, "", "", "", 0);
    }

    /** An element that records its parent; the caller adds it to the parent. */
    public XmlNode(XmlNode parent, String name, String value, String file, int line)
    {
        this.parent = parent;
        this.name = name;
        this.value = value;
        this.file = file;
        this.line = line;
    }

    /** Appends an attribute. */
    public void addChild(String name, String value, String file, int line)
    {
        XmlNode child = new XmlNode(this, name, value, file, line);
        child.attribute = true;
        children.add(child);
    }

    /** Appends an element. */
    public void addChild(XmlNode child)
    {
        child.parent = this;
        children.add(child);
    }

    public XmlNode getFirstChild()
    {
        return children.isEmpty() ? null : (XmlNode) children.get(0);
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    /** The value of the attribute called name, else def. */
    public String getString(String name, String def)
    {
        for (Iterator it = children.iterator(); it.hasNext(); ) {
            XmlNode child = (XmlNode) it.next();
            if (child.attribute && child.name.equals(name))
                return child.value;
        }
        return def;
    }

    /** All children, over a copy so that callers may remove children meanwhile. */
    public Iterator iterate()
    {
        return new ArrayList(children).iterator();
    }

    /** The children called name, over a copy. */
    public Iterator iterate(String name)
    {
        List named = new ArrayList();
        for (Iterator it = children.iterator(); it.hasNext(); ) {
            XmlNode child = (XmlNode) it.next();
            if (child.name.equals(name))
                named.add(child);
        }
        return named.iterator();
    }

    /** This node if it has that name, else its first direct child element of that name, or null. */
    public XmlNode findConfig(String name)
    {
        if (this.name.equals(name))
            return this;
        for (Iterator it = children.iterator(); it.hasNext(); ) {
            XmlNode child = (XmlNode) it.next();
            if (!child.attribute && child.name.equals(name))
                return child;
        }
        return null;
    }

    /** The first direct child of any kind with that name, or null. */
    public XmlNode findChildNode(String name)
    {
        for (Iterator it = children.iterator(); it.hasNext(); ) {
            XmlNode child = (XmlNode) it.next();
            if (child.name.equals(name))
                return child;
        }
        return null;
    }

    /** Removes that very node. */
    public void removeChild(XmlNode node)
    {
        for (Iterator it = children.iterator(); it.hasNext(); ) {
            if (it.next() == node) {
                it.remove();
                return;
            }
        }
    }

    /** Writes this element and its elements as XML. */
    public void save(PrintWriter writer)
    {
        save(writer, "");
    }

    private void save(PrintWriter writer, String indent)
    {
        writer.print(indent + "<" + name);
        boolean hasElements = false;
        for (Iterator it = children.iterator(); it.hasNext(); ) {
            XmlNode child = (XmlNode) it.next();
            if (child.attribute)
                writer.print(" " + child.name + "=\"" + escape(child.value) + "\"");
            else
                hasElements = true;
        }
        if (!hasElements) {
            writer.println("/>");
            return;
        }
        writer.println(">");
        for (Iterator it = children.iterator(); it.hasNext(); ) {
            XmlNode child = (XmlNode) it.next();
            if (!child.attribute)
                child.save(writer, indent + "  ");
        }
        writer.println(indent + "</" + name + ">");
    }

    private static String escape(String s)
    {
        if (s == null)
            return "";
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
