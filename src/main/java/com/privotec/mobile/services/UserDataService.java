/*
 * Keeps user key/value data in memory as a two-level map and persists it as JSON in the app's
 * private directory. Each top-level value is either a string or a map of strings. internalInit
 * loads the file once after injection. get, put and remove work only on the in-memory map, and
 * nothing reaches disk until save is called. Reads return null for missing keys, for values of the
 * other shape, and whenever the map itself is null.
 */
package com.privotec.mobile.services;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.mobile.core.error.ErrorCode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

@Singleton
public class UserDataService {

    @Inject
    private ApplicationService applicationService;

    /**
     * Starts empty and is replaced wholesale by the parsed map when a saved file exists. A file
     * holding only a JSON null leaves it null, which every accessor checks for.
     */
    private Map<String, Object> data = new HashMap<String, Object>();
    private final Object syncObject = new Object();
    public boolean isUpdate = false;
    String filename = "userData.json";

    /**
     * Returns only top-level string values; a key holding a nested map yields null, not the map.
     */
    public String get(String key) {
        if (data != null) {
            Object obj = data.get(key);
            if (obj instanceof String) {
                return (String) obj;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Looks up key inside the nested map stored under parent. Returns null when parent is absent
     * or holds a plain string.
     */
    public String get(String key, String parent) {
        if (data != null) {
            Object obj = data.get(parent);
            if (obj != null && obj instanceof Map<?, ?>) {
                Map<String, String> parentObject = (Map<String, String>) obj;
                return parentObject.get(key);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Shallow copy: the nested maps in the result are the same objects the service holds, so
     * changing them changes the stored data.
     */
    public Map<String, Object> getAll() {
        Map<String, Object> result = new HashMap<String, Object>();
        if (data != null) {
            result.putAll(data);
        }
        
        return result;
    }
    
    public void put(String key, String value) {
        if (data != null) {
            synchronized (syncObject) {
                data.put(key, value);
            }
        }
    }
    
    /**
     * Creates the parent map on first use. If parent already holds a string, the string is kept
     * and the value is not stored.
     */
    public void put(String key, String value, String parent) {
        if (data != null) {
            Object obj = data.get(parent);
            if(obj == null) {
                obj = new HashMap<String, String>();
                data.put(parent, obj);	
            }
            if (obj != null && obj instanceof Map<?, ?>) {
                Map<String, String> parentObject = (Map<String, String>) obj;
                parentObject.put(key, value);
            }
        }
    }

    // Reads primitives as strings and nested objects as string maps
    static class MapTypeAdapter implements JsonDeserializer<Object> {

        /**
         * Top-level primitives become their string form, so numbers and booleans read back as
         * strings. Each member of an object goes through getAsString, so an object nested two
         * levels deep makes the parse throw and the load fail. Arrays and JSON null give null.
         */
        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (json instanceof JsonPrimitive) {
                return ((JsonPrimitive) json).getAsString();
            } else if (json instanceof JsonObject) {
                JsonObject jsonObj = (JsonObject) json;
                Set<Map.Entry<String, JsonElement>> entries = jsonObj.entrySet();
                Map<String, String> jsonMap = new HashMap<String, String>();
                for (Map.Entry<String, JsonElement> e : entries) {
                    jsonMap.put(e.getKey(), e.getValue().getAsString());
                }
                return jsonMap;
            } else {
                return null;
            }
        }
    };

    /**
     * Removes only top-level keys; a parent key drops its whole nested map.
     */
    public void remove(String key) {
        if (data != null) {
            data.remove(key);
        }
    }

    /**
     * The adapter is registered for String while the requested type is Map<String, String>. This
     * routes every top-level value through the adapter, so nested objects arrive as maps despite
     * the declared type. Any read or parse error is printed and leaves data as it was.
     */
    @Inject
    public void internalInit() {
        try {

            File parentDir = applicationService.getPrivateDir("privateDir");
            ErrorCode.Trace.print("UserDataService:parentDir : " + parentDir.getAbsolutePath());
            File f = new File(parentDir, filename);
            if (f.exists()) {
                String strUserData = FileUtils.readFileToString(f);
                GsonBuilder gsonBuilder = new GsonBuilder();
                Gson gson = gsonBuilder.registerTypeAdapter(String.class, new MapTypeAdapter()).create();
                Type type = new TypeToken<Map<String, String>>() {
                }.getType();
                data = gson.fromJson(strUserData, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serializes the whole map with a default Gson, which writes nested maps as JSON objects that
     * internalInit reads back into the same shape. Errors are printed and are not reported to the
     * caller.
     */
    public void save() {
        try {
                if (data != null) {
                    File parentDir = applicationService.getPrivateDir("privateDir");
                    File f = new File(parentDir, filename);
    
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    Gson gson = gsonBuilder.create();
                    String strUserData = gson.toJson(data);
    
                    // Overwrites the file in place; a failed write may leave the file truncated.
                    BufferedWriter writer = new BufferedWriter(new FileWriter(f));
                    try {
                        writer.write(strUserData);
                    } finally {
                        writer.close();
                    }
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public boolean isUpdate() {
        return isUpdate;
    }

}
