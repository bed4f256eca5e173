/*
 * Fixed endpoint names whose toString text becomes the last segment of each request URL.
 */
package com.callalin.pub.bar;

enum ApiPath implements Endpoint {
    VERSION_CHECK("version-check"),
    REPORT("report");

    private String path;

    ApiPath(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return path;
    }
}
