/*
 * Gson adapter factory that intercepts every type assignable to ClientEntity and wraps the adapter
 * Gson would otherwise use for it. On read, full objects are bound by that delegate and recorded
 * in an id map, later objects of the form {"$ref": id} are answered from that map, and bare
 * strings become new instances carrying only that id. On write, the delegate's output is stripped
 * of null members and then given explicit nulls for each name in the entity's nulls collection.
 * The id map belongs to the factory instance, so every adapter it creates shares it and entries
 * accumulate across reads.
 */
package com.torrotix.release.rest.framework.internal;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.torrotix.release.rest.framework.ClientEntity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class ExplicitNullsDereferencingFactory implements TypeAdapterFactory {
    protected static Logger log = Logger.getLogger(ExplicitNullsDereferencingFactory.class);
    
    /**
     * Keyed by entity id. The adapters only ever add to it, so a $ref can resolve to an entity
     * read earlier through the same factory, even from an earlier document.
     */
    Map<String, ClientEntity> idMap = new HashMap<>();

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
        // Returning null tells Gson this factory does not handle the type, so non-entity types
        // fall through to other adapters.
        if (!ClientEntity.class.isAssignableFrom(typeToken.getRawType())) {
            return null;
        }
        // getDelegateAdapter skips this factory and returns the next adapter in line; calling
        // gson.getAdapter for the same type here would return this factory's adapter again and
        // recurse.
        TypeAdapter<T> delegate = gson.getDelegateAdapter(this, typeToken);
        TypeAdapter<JsonElement> elementDelegate = gson.getAdapter(JsonElement.class);

        // nullSafe() writes null for a null entity and returns null for a JSON null before this
        // adapter is called.
        return new ExplicitNullsDereferencingAdapter(delegate, elementDelegate, typeToken, idMap).nullSafe();
    }
    
    @SuppressWarnings("rawtypes")
    protected static class ExplicitNullsDereferencingAdapter<T extends ClientEntity> extends TypeAdapter<T> {
        protected TypeAdapter<T> delegate;
        protected TypeAdapter<JsonElement> elementDelegate;
        protected TypeToken<T> typeToken;
        protected Map<String, ClientEntity> idMap;

        public ExplicitNullsDereferencingAdapter(TypeAdapter<T> delegate, TypeAdapter<JsonElement> elementDelegate,
                TypeToken<T> typeToken, Map<String, ClientEntity> idMap) {
            this.delegate = delegate;
            this.elementDelegate = elementDelegate;
            this.typeToken = typeToken;
            this.idMap = idMap;
        }
        
        public T read(JsonReader reader) throws IOException {
            // Objects are first read as a generic tree so the $ref key can be checked before
            // deciding how to bind them.
            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                log.debug("Reading instance of " + typeToken.getRawType().getSimpleName());

                JsonObject jo = elementDelegate.read(reader).getAsJsonObject();
                // A reference only resolves if the entity with that id was fully read earlier. An
                // unseen id gives null from the map, so the referenced object must come before its
                // $ref in the stream.
                if(jo.has("$ref")) {
                    log.debug("Resolving reference to" + typeToken.getRawType().getSimpleName());
                    return (T) idMap.get(jo.get("$ref").getAsString());
                }
                if(jo.has("id") && jo.get("id").isJsonPrimitive()) {
                    log.debug("Proceeding to full read of " + typeToken.getRawType()
                            .getSimpleName() + " with id:" + jo.get("id").getAsString());
                }
                else {
                    log.debug("Proceeding to full read of " + typeToken.getRawType()
                            .getSimpleName());
                }
                // The delegate binds nested ClientEntity fields through this same factory, so
                // nested entities register their ids before their parent does.
                T entity = delegate.fromJsonTree(jo);
                if(jo.has("id") && jo.get("id").isJsonPrimitive()) {
                    log.debug("Finished full read of " + typeToken.getRawType().getSimpleName()
                            + " with id:" + jo.get("id").getAsString());
                }
                else {
                    log.debug("Finished full read of " + typeToken.getRawType().getSimpleName());
                }
                // Registering only after binding means an object cannot $ref itself or an ancestor
                // still being read. A later object with the same id replaces the earlier map
                // entry.
                idMap.put(entity.id, entity);
                return entity;
            } else if(reader.peek() == JsonToken.STRING) {
                try {
                    T t = (T) typeToken.getRawType().newInstance();
                    return (T) t.id(reader.nextString());
                }
                catch(Exception e) {
                    throw new RuntimeException("Cannot create new object of type: "
                            + typeToken.getRawType().getSimpleName(), e);
                }
            } else if(reader.peek() == JsonToken.NULL) {
                return null;
            } else {
                throw new IllegalStateException("Unexpected JSON token while parsing ClientEntity: " + reader.peek());
            }
        }

        public void write(JsonWriter writer, T entity) throws IOException {
            if(entity == null) {
                writer.nullValue();
            }
            else {
                log.debug("Writing instance of " + typeToken.getRawType().getSimpleName());
                JsonObject jo = delegate.toJsonTree(entity).getAsJsonObject();
                if(jo.has("id") && jo.get("id").isJsonPrimitive()) {
                    log.debug("Finished first pass writing " + typeToken.getRawType().getSimpleName() + " with id:" + jo.getAsJsonPrimitive("id").getAsString());
                }
                else {
                    log.debug("Finished first pass writing " + typeToken.getRawType().getSimpleName());
                }
                // Null members produced by the delegate are removed through the iterator, which
                // permits removal during iteration, so the only nulls left are the ones added
                // next.
                Iterator<Map.Entry<String, JsonElement>> it = jo.entrySet().iterator();
                while(it.hasNext()) {
                    Map.Entry<String, JsonElement> entry = it.next();
                    if(entry.getValue().isJsonNull()) {
                        it.remove();
                    }
                }
                // This must run after the stripping loop, or the explicit nulls would be removed
                // as well. Example: delegate output {name:"a", level:null} with nulls holding
                // description becomes {name:"a", description:null}.
                for(String nullProp : entity.nulls) {
                    jo.add(nullProp, JsonNull.INSTANCE);
                }
                elementDelegate.write(writer, jo);
            }
        }
    }

}
