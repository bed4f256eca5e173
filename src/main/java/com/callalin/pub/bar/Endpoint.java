/*
 * Marker type for endpoints; ApiRequest puts only their toString text into URLs.
 */
package com.callalin.pub.bar;

interface Endpoint {
}
