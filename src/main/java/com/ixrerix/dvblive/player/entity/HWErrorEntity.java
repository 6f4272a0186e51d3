/*
 * Holds three error strings (error, sub_error, error_description) with getters, setters and a
 * toString that prints all three quoted. Unset fields stay null.
 */
package com.ixrerix.dvblive.player.entity;

public class HWErrorEntity {

    private String error;

    private String sub_error;

    private String error_description;

    public String getError() {
        return error;
    }

    public String getError_description() {
        return error_description;
    }

    public String getSub_error() {
        return sub_error;
    }

    public void setError(final String error) {
        this.error = error;
    }

    public void setError_description(final String error_description) {
        this.error_description = error_description;
    }

    public void setSub_error(final String sub_error) {
        this.sub_error = sub_error;
    }

    @Override
    public String toString() {
        // Null fields print as 'null', so an empty instance shows error='null', sub_error='null',
        // error_description='null'.
        return new StringBuffer("HWErrorEntity{")
                       .append("error='")
                       .append(error)
                       .append('\'')
                       .append(", sub_error='")
                       .append(sub_error)
                       .append('\'')
                       .append(", error_description='")
                       .append(error_description)
                       .append('\'')
                       .append('}')
                       .toString();
    }
}
