/*
 * Service names whose path becomes the URL segment right after the base.
 */
package com.callalin.pub.bar;

enum ApiTarget {
    PATCH("patch");

    private String path;

    ApiTarget(String path) {
        this.path = path;
    }

    String getPath() {
        return path;
    }
}
