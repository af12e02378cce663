/*
 * Client model for authorization realms, built the same way as the authentication realm model. A
 * nested enum pairs each authorization module class name the server sends with a client subclass,
 * and a nested Deserializer uses it to bind full objects as that subclass. Bare ids and objects
 * holding only an id become plain AuthorizationRealm references. The only instance field declared
 * here is authorizationModuleClassName, which subclasses set in their constructors.
 */
package com.torrotix.release.rest.models;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.torrotix.release.rest.framework.ClientDescribed;

import java.lang.reflect.Type;

public class AuthorizationRealm<T extends AuthorizationRealm> extends ClientDescribed<T> {
    /**
     * Gson matches the incoming authorizationModuleClassName against these SerializedName strings.
     * clientClass is the subclass the whole object is then bound to.
     */
    public static enum AuthorizationRealmType {
        @SerializedName("com.torrotix.security.authorization.internal.InternalAuthorizationModule") BUILTIN(BuiltInAuthorizationRealm.class),
        @SerializedName("com.torrotix.security.authorization.ldap.LdapAuthorizationModule") LDAP(LdapAuthorizationRealm.class);

        public Class<? extends AuthorizationRealm> clientClass;

        private AuthorizationRealmType(Class<? extends AuthorizationRealm> clientClass) {
            this.clientClass = clientClass;
        }

        /**
         * Reads the annotation from the constant's public field found by name(), so each constant
         * must carry SerializedName or getAnnotation returns null.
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
         * Returns null when no constant matches, including for a null argument. Because it is an
         * instance method, it is reached through any constant.
         */
        public AuthorizationRealmType fromTypeString(String typeString) {
            for (AuthorizationRealmType type : AuthorizationRealmType.values()) {
                if (type.getTypeString().equals(typeString)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Single static built-in authorization realm with a fixed id, which differs from the built-in
     * authentication realm's id.
     */
    public static final BuiltInAuthorizationRealm BUILTIN = (BuiltInAuthorizationRealm) new BuiltInAuthorizationRealm().id("00000000-0000-0000-0000-000000000000");

    protected String authorizationModuleClassName;

    public AuthorizationRealm() {
        path = "/authorizationRealms/";
        authorizationModuleClassName = null;
    }

    public String getAuthorizationModuleClassName() {
        return authorizationModuleClassName;
    }

    /**
     * Example: an object whose authorizationModuleClassName is the LdapAuthorizationModule string
     * binds as LdapAuthorizationRealm. An unrecognised string fails with JsonParseException, and
     * "x" or {"id":"x"} yields an AuthorizationRealm with only id x.
     */
    public static class Deserializer implements JsonDeserializer<AuthorizationRealm> {
        @Override
        public AuthorizationRealm deserialize(JsonElement json, Type type, JsonDeserializationContext context)
                throws JsonParseException {
            if (json.isJsonNull()) {
                return null;
            }
            else if (json.isJsonPrimitive()) {
                return (AuthorizationRealm) new AuthorizationRealm<>().id(json.getAsString());
            }
            else if (json.isJsonObject()) {
                JsonObject jo = json.getAsJsonObject();
                if (jo.has("authorizationModuleClassName")) {
                    // Gson maps an unknown enum string (or a null one) to null, which is a parse
                    // error naming the class.
                    AuthorizationRealmType arType = context.deserialize(jo.get("authorizationModuleClassName"), AuthorizationRealmType.class);
                    if (arType == null) {
                        throw new JsonParseException("Unknown authorizationModuleClassName: " + jo.get("authorizationModuleClassName"));
                    }
                    // Binding to the concrete class lets Gson fill the subclass's own fields.
                    return context.deserialize(jo, arType.clientClass);
                }
                else if (jo.has("id")) {
                    return (AuthorizationRealm) new AuthorizationRealm<>().id(jo.get("id").getAsString());
                }
                else {
                    // An object with neither key cannot be identified, and an array is not a
                    // realm, so both cases fail with IllegalStateException.
                    throw new IllegalStateException("AuthorizationRealm references must have at least an 'id' property");
                }
            }
            else {
                throw new IllegalStateException("AuthorizationRealm references should not receive a JsonArray");
            }
        }
    }

}
