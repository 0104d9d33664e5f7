package com.calvodex.adssp.server.reports.querygenerator;

/**
 * Query generator that QueryGeneratorFactory picks for a MySQL 4 server. The audit queries of
 * AuditQueryGenerator are written in MySQL's dialect already, so it adds nothing to them.
 */
public class AuditMySQL4Generator extends AuditQueryGenerator
{
}
