package com.gallavio.client.controller;

/**
 * One field of the user profile as the personal info screen shows it: which field, its label,
 * its value and whether the user may edit it.
 */
public class ProfileProperty {

    /**
     * The profile fields, in the order the screen lists them.
     */
    public enum Property {
        USERID(State.UNEDITABLE, true),
        FIRSTNAME(State.EDITABLE, false),
        LASTNAME(State.EDITABLE, false),
        EMAIL(State.EDITABLE, true),
        PHONENUMBER(State.EDITABLE, true);

        private final State defaultState;
        private final boolean sensitive;

        Property(State defaultState, boolean sensitive) {
            this.defaultState = defaultState;
            this.sensitive = sensitive;
        }

        public State getDefaultState() {
            return defaultState;
        }

        /**
         * A sensitive field identifies the user: changing it asks for the password.
         */
        public boolean isSensitive() {
            return sensitive;
        }
    }

    public enum State {
        EDITABLE,
        UNEDITABLE
    }

    private final Property property;
    private final String hint;
    private final String value;
    private final State state;

    public ProfileProperty(Property property, String hint, String value, State state) {
        this.property = property;
        this.hint = hint;
        this.value = value;
        this.state = state;
    }

    public Property getProperty() {
        return property;
    }

    /**
     * The label of the field.
     */
    public String getHint() {
        return hint;
    }

    public String getValue() {
        return value;
    }

    public State getState() {
        return state;
    }

    public boolean isEditable() {
        return state == State.EDITABLE;
    }
}
