/*
 * Client model for authentication realms, generic in its own subtype. The nested enum ties each
 * login module class name the server sends to a client subclass. The nested Deserializer uses that
 * enum to bind a JSON object as the matching subclass, while bare ids and id-only objects become
 * plain AuthenticationRealm references. Each fluent setter passes a property name to handleNull
 * before assigning, and the set-prefixed methods forward to those setters.
 */
package com.torrotix.release.rest.models;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.torrotix.release.rest.framework.ClientDescribed;
import com.torrotix.release.rest.framework.JsonReadOnly;

import java.lang.reflect.Type;

public class AuthenticationRealm<T extends AuthenticationRealm> extends ClientDescribed<T> {
    /**
     * The SerializedName values are the strings carried in loginModuleClassName, which is how Gson
     * maps that field to a constant. clientClass is the type the full object is then bound to.
     */
    public static enum AuthenticationRealmType {
        @SerializedName("com.torrotix.security.authentication.internal.InternalLoginModule") BUILTIN(BuiltInAuthenticationRealm.class),
        @SerializedName("com.torrotix.security.authentication.ldap.LdapLoginModule") LDAP(LdapAuthenticationRealm.class);

        public Class<? extends AuthenticationRealm> clientClass;

        private AuthenticationRealmType(Class<? extends AuthenticationRealm> clientClass) {
            this.clientClass = clientClass;
        }

        /**
         * Looks up the constant's public field by name(). Every constant must therefore carry
         * SerializedName, since getAnnotation would otherwise return null.
         */
        public String getTypeString() {
            // the annotation sits on the enum constant's field, not on its class
            try {
                return getDeclaringClass().getField(name()).getAnnotation(SerializedName.class).value();
            }
            catch (NoSuchFieldException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Linear scan comparing the argument with each constant's annotation value. An unmatched
         * or null string gives null. Because this is an instance method, it must be called on some
         * constant, e.g. BUILTIN.fromTypeString(s).
         */
        public AuthenticationRealmType fromTypeString(String typeString) {
            for (AuthenticationRealmType type : AuthenticationRealmType.values()) {
                if (type.getTypeString().equals(typeString)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Single static instance of the built-in realm, identified by a fixed id.
     */
    public static final BuiltInAuthenticationRealm BUILTIN = (BuiltInAuthenticationRealm) new BuiltInAuthenticationRealm().id("00000000-0000-0000-0000-000000000001");

    public Boolean enabled;
    public Integer allowedAttempts;
    public AuthorizationRealm[] authRealms;
    protected String loginModuleClassName;

    @JsonReadOnly
    public Boolean readOnly;

    /**
     * New realms default to enabled and not read-only. loginModuleClassName stays null here and is
     * set by subclasses such as BuiltInAuthenticationRealm.
     */
    public AuthenticationRealm() {
        path = "/authenticationRealms/";
        enabled = true;
        readOnly = false;
        loginModuleClassName = null;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public AuthenticationRealm<T> setEnabled(Boolean enabled) {
        return enabled(enabled);
    }

    public AuthenticationRealm<T> enabled(Boolean enabled) {
        handleNull(enabled, "enabled");
        this.enabled = enabled;
        return this;
    }

    public Integer getAllowedAttempts() {
        return allowedAttempts;
    }

    public AuthenticationRealm<T> setAllowedAttempts(Integer allowedAttempts) {
        return allowedAttempts(allowedAttempts);
    }

    public AuthenticationRealm<T> allowedAttempts(Integer allowedAttempts) {
        handleNull(allowedAttempts, "allowedAttempts");
        this.allowedAttempts = allowedAttempts;
        return this;
    }

    public AuthorizationRealm[] getAuthorizationRealms() {
        return authRealms;
    }

    public AuthenticationRealm<T> setAuthorizationRealms(AuthorizationRealm[] authorizationRealms) {
        return authorizationRealms(authorizationRealms);
    }

    public AuthenticationRealm<T> authorizationRealms(AuthorizationRealm[] authorizationRealms) {
        // The name passed to handleNull is the field name authRealms, not the method name.
        handleNull(authorizationRealms, "authRealms");
        authRealms = authorizationRealms;
        return this;
    }

    public String getLoginModuleClassName() {
        return loginModuleClassName;
    }

    public Boolean getReadOnly() {
        return readOnly;
    }

    /**
     * Maps realm JSON to the right client class. Example:
     * {"id":"x","loginModuleClassName":"com.torrotix.security.authentication.ldap.LdapLoginModule"}
     * resolves to LDAP and is bound as LdapAuthenticationRealm, while "x" or {"id":"x"} gives a
     * plain AuthenticationRealm holding only that id.
     */
    public static class Deserializer implements JsonDeserializer<AuthenticationRealm> {
        @Override
        public AuthenticationRealm deserialize(JsonElement json, Type type, JsonDeserializationContext context)
                throws JsonParseException {
            if (json.isJsonNull()) {
                return null;
            }
            else if (json.isJsonPrimitive()) {
                return (AuthenticationRealm) new AuthenticationRealm<>().id(json.getAsString());
            }
            else if (json.isJsonObject()) {
                JsonObject jo = json.getAsJsonObject();
                if (jo.has("loginModuleClassName")) {
                    // Gson maps an unknown enum string (or a null one) to null, which is a parse
                    // error naming the class.
                    AuthenticationRealmType arType = context.deserialize(jo.get("loginModuleClassName"), AuthenticationRealmType.class);
                    if (arType == null) {
                        throw new JsonParseException("Unknown loginModuleClassName: " + jo.get("loginModuleClassName"));
                    }
                    // Binding to the concrete clientClass fills the subclass's own fields, not
                    // only those of the base type.
                    return context.deserialize(jo, arType.clientClass);
                }
                else if (jo.has("id")) {
                    return (AuthenticationRealm) new AuthenticationRealm<>().id(jo.get("id").getAsString());
                }
                else {
                    // An object with neither key cannot be identified, and an array is not a
                    // realm, so both cases fail with IllegalStateException rather than
                    // JsonParseException.
                    throw new IllegalStateException("AuthenticationRealm references must have at least an 'id' property");
                }
            }
            else {
                throw new IllegalStateException("AuthenticationRealm references should not receive a JsonArray");
            }
        }
    }

}
