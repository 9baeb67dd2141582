/*
 * Mutable bean for one local config entry: a code, a list of candidate values, and for each value
 * an array of property/value conditions. Nothing here evaluates the conditions; the class only
 * stores them. Every field starts null. The getters return the stored list and arrays themselves,
 * so changes made through them alter this object.
 */
package com.drabefen.nativeapi.adaptor;

import java.util.ArrayList;

/**
 * 本地配置: one config code with its values, each valid under its conditions.
 */
public class LocalConfig {
    private String code;
    /**
     * Null until setValues is called; the list passed in is kept as it is, not copied.
     */
    private ArrayList<Value> values;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public ArrayList<Value> getValues() {
        return values;
    }

    public void setValues(ArrayList<Value> values) {
        this.values = values;
    }

    public static class Value {
        private String value;
        /**
         * Null until setConditions is called, so code that matches conditions sees null as well as
         * a possibly empty array.
         */
        private Condition[] conditions;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public Condition[] getConditions() {
            return conditions;
        }

        public void setConditions(Condition[] conditions) {
            this.conditions = conditions;
        }
    }

    /**
     * Holds when the client property named by property has this value.
     */
    public static class Condition {
        private String property;
        /**
         * Compared against a client property's value; both are plain strings.
         */
        private String value;

        public String getProperty() {
            return property;
        }

        public void setProperty(String property) {
            this.property = property;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
