package com.android.report.model;

/** One report: an HTTP request to make, as the report JSON gave it. */
public class ReportRequest {
    /** The store's id while the report is kept. */
    public long id;
    public String method;
    public String url;
    /** The headers, as a JSON object. */
    public String headers;
    public String params;
    public int retryCount;
}
