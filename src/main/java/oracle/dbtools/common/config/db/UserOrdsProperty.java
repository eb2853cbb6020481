/*
 * Holds one row of the schema properties view as a set of final fields. The fields are filled in
 * through the Builder and read through accessors whose Jackson names match the view's column
 * names. Code outside this package creates instances through the builder, because the constructor
 * is package-private, and each build call makes a new object from the builder's current values.
 * toString prints the key, value, scope, visibility and comments but leaves out the created and
 * updated fields.
 */
package oracle.dbtools.common.config.db;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class UserOrdsProperty {

    /**
     * Arguments are positional and their order differs from the field order below, so build must
     * pass them in exactly this sequence: key, value, scope, visibility, comments, createdBy,
     * createdOn, updatedBy, updatedOn.
     */
    UserOrdsProperty(final String key, final String value, final String scope, final String visibility,
                     final String comments, final String createdBy, final Date createdOn, final String updatedBy,
                     final Date updatedOn) {
        this.key = key;
        this.value = value;
        this.scope = scope;
        this.visibility = visibility;
        this.comments = comments;
        this.createdBy = createdBy;
        this.createdOn = createdOn;
        this.updatedBy = updatedBy;
        this.updatedOn = updatedOn;
    }

    /**
     * Jackson names use the view's snake_case column names, such as created_by, so serialized
     * output mirrors the columns the loader reads.
     */
    @JsonProperty("comments")
    public String comments() {
        return comments;
    }

    @JsonProperty("created_by")
    public String createdBy() {
        return createdBy;
    }

    @JsonProperty("created_on")
    public Date createdOn() {
        return createdOn;
    }

    @JsonProperty("key")
    public String key() {
        return key;
    }

    @JsonProperty("scope")
    public String scope() {
        return scope;
    }

    @JsonProperty("updated_by")
    public String updatedBy() {
        return updatedBy;
    }

    @JsonProperty("updated_on")
    public Date updatedOn() {
        return updatedOn;
    }

    @JsonProperty("value")
    public String value() {
        return value;
    }

    @JsonProperty("visibility")
    public String visibility() {
        return visibility;
    }

    /**
     * Null fields print as null; for example, a row with only key, value and visibility set gives
     * {key=feature.sdw, value=true, scope=null, visibility=PUBLIC, comments=null}.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("{");
        b.append("key=");
        b.append(key());
        b.append(", value=");
        b.append(value());
        b.append(", scope=");
        b.append(scope());
        b.append(", visibility=");
        b.append(visibility());
        b.append(", comments=");
        b.append(comments());
        b.append("}");
        return b.toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    private final String comments;
    private final String createdBy;
    private final Date createdOn;
    private final String key;
    private final String scope;
    private final String updatedBy;
    private final Date updatedOn;
    private final String value;
    private final String visibility;

    /**
     * Any setter left uncalled leaves that field null in the built object. Setters return the
     * builder so calls chain, and the same builder can be changed and built again while earlier
     * objects keep their values.
     */
    public static class Builder {

        public UserOrdsProperty build() {
            return new UserOrdsProperty(key, value, scope, visibility, comments, createdBy, createdOn, updatedBy, updatedOn);
        }

        /**
         * Package-private, so code outside this package gets a builder through
         * UserOrdsProperty.builder().
         */
        Builder() {}

        public Builder comments(String comments) {
            this.comments = comments;
            return this;
        }

        public Builder createdBy(String createdBy) {
            this.createdBy = createdBy;
            return this;
        }

        public Builder createdOn(Date createdOn) {
            this.createdOn = createdOn;
            return this;
        }

        public Builder key(String key) {
            this.key = key;
            return this;
        }

        public Builder scope(String scope) {
            this.scope = scope;
            return this;
        }

        public Builder updatedBy(String updatedBy) {
            this.updatedBy = updatedBy;
            return this;
        }

        public Builder updatedOn(Date updatedOn) {
            this.updatedOn = updatedOn;
            return this;
        }

        public Builder value(String value) {
            this.value = value;
            return this;
        }

        public Builder visibility(String visibility) {
            this.visibility = visibility;
            return this;
        }

        private String comments;
        private String createdBy;
        private Date createdOn;
        private String key;
        private String scope;
        private String updatedBy;
        private Date updatedOn;
        private String value;
        private String visibility;
    }
}
