package com.facebook;

/**
 * Stand-in for the Facebook SDK's Graph response. The app reads the answer from the callback's
 * object alone, so it carries nothing more.
 */
public class GraphResponse {

    GraphResponse() {
    }
}
