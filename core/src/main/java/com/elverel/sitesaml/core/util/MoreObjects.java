/*
 * Offers a null fallback and a small string builder that renders as name{...} for toString
 * methods.
 */
package com.elverel.sitesaml.core.util;

public class MoreObjects {

    public static <T> T firstNonNull(T first, T second) {
        return first != null ? first : second;
    }

    public static class ToStringHelper {

        private final StringBuilder m_builder;

        private ToStringHelper(String name) {
            m_builder = new StringBuilder(name);
            m_builder.append('{');
        }

        /**
         * No separator goes between entries, so add("a",1).add("b",2) on a helper named "P" gives
         * P{a=1b=2}.
         */
        public ToStringHelper add(String key, Object val) {
            m_builder.append(key).append('=').append(val);
            return this;
        }

        public ToStringHelper add(Object val) {
            m_builder.append(val.toString());
            return this;
        }

        /**
         * Never prints the value itself: null gives key=<null>, a value whose text is empty gives
         * key=<empty>, and anything else gives key=<omit>.
         */
        public ToStringHelper addNullEmptyOrOmit(String key, Object val) {
            m_builder.append(key).append('=');
            if (val == null) {
                m_builder.append("<null>");
            }
            else if (val.toString().length() == 0) {
                m_builder.append("<empty>");
            }
            else {
                m_builder.append("<omit>");
            }
            return this;
        }

        /**
         * Appends the closing brace only to the returned string, not to the builder, so calling
         * this more than once or adding entries afterwards still gives well-formed output.
         */
        @Override
        public String toString() {
            return m_builder.toString() + "}";
        }
    }

    public static ToStringHelper toStringHelper(String name) {
        return new ToStringHelper(name);
    }
}
