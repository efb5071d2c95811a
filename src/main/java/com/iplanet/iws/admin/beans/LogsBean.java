package com.iplanet.iws.admin.beans;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * The logging settings of an instance, from its magnus.conf.
 */
public class LogsBean
{
    private MagObj magnus;

    public void init(String dir, HttpServletRequest request) throws IOException
    {
        magnus = new MagObj();
        magnus.init(dir, request);
    }

    /** Whether the access log records the virtual server of each request. */
    public boolean isVSLogged()
    {
        String format = magnus.find_mag_line("format.access");
        return format != null && format.indexOf("%vsid%") >= 0;
    }
}
