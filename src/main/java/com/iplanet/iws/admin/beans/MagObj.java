package com.iplanet.iws.admin.beans;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * The magnus.conf of an instance: lines of "Directive value". Lines that are not set are written
 * back as they were read.
 */
public class MagObj
{
    private File file;
    private List lines;

    /** Reads the magnus.conf of the instance named by INSTANCE_NAME. */
    public void init(String sRoot, HttpServletRequest request) throws IOException
    {
        file = new File(AdminConfig.configDir(sRoot, request), "magnus.conf");
        lines = new ArrayList();
        BufferedReader in = new BufferedReader(new FileReader(file));
        try {
            for (String line = in.readLine(); line != null; line = in.readLine())
                lines.add(line);
        } finally {
            in.close();
        }
    }

    private int find(String name)
    {
        for (int i = 0; i < lines.size(); i++) {
            StringTokenizer st = new StringTokenizer((String) lines.get(i));
            if (st.hasMoreTokens() && st.nextToken().equals(name))
                return i;
        }
        return -1;
    }

    /** Sets the value of that directive, adding its line when there is none. */
    public void set_mag_var(String name, String value)
    {
        String line = name + " " + (value == null ? "" : value);
        int i = find(name);
        if (i < 0)
            lines.add(line);
        else
            lines.set(i, line);
    }

    /** The value of that directive, or null. */
    String get_mag_var(String name)
    {
        int i = find(name);
        return i < 0 ? null : ((String) lines.get(i)).trim().substring(name.length()).trim();
    }

    /** The first line holding text, or null. */
    String find_mag_line(String text)
    {
        for (int i = 0; i < lines.size(); i++) {
            if (((String) lines.get(i)).indexOf(text) >= 0)
                return (String) lines.get(i);
        }
        return null;
    }

    /** Writes the file back. */
    public void dump() throws IOException
    {
        PrintWriter out = new PrintWriter(new FileWriter(file));
        for (int i = 0; i < lines.size(); i++)
            out.print((String) lines.get(i) + "\n");
        out.close();
        if (out.checkError())
            throw new IOException("Cannot write " + file);
    }
}
