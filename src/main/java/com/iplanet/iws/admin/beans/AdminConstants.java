package com.iplanet.iws.admin.beans;

/**
 * Implemented by every admin servlet.
 */
public interface AdminConstants
{
}
