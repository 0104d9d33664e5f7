package com.calvodex.adssp.server.workflow;

/**
 * Marker of the workflow classes; the classes that implement it use none of its names, so it
 * declares none.
 */
public interface WFConstants
{
}
