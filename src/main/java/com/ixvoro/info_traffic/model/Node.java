package com.ixvoro.info_traffic.model;

import java.util.List;

/**
 * A node of the traffic API. Its text sits in body.und[].value; the screens read the first entry.
 */
public class Node {

    private Body body;

    public Body getBody() {
        return body;
    }

    public static class Body {

        private List<Und> und;

        public List<Und> getUnd() {
            return und;
        }

        public static class Und {

            private String value;

            public String getValue() {
                return value;
            }
        }
    }
}
