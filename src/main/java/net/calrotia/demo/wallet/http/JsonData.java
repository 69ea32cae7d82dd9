/*
 * Wraps a string-keyed map of JSON values and converts it to and from an Android Bundle, so that a
 * reply can be passed on in a Bundle.
 */
package net.calrotia.demo.wallet.http;

import android.os.Bundle;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>JSON data transfer by Bundle Class</p>
 */
public class JsonData {

    private final Map<String,Object> _map;

    /**
     * Keeps the given map without copying it; if the reply body was empty this map is null, and
     * every getter then throws.
     */
    JsonData(Map<String,Object> map) {
        _map = map;
    }

    public JsonData(Bundle bundle) {
        _map = new HashMap<>();
        for (String key : bundle.keySet()) {
            _map.put(key,bundle.get(key));
        }
    }

    public String getString(String key) {
        return (String)_map.get(key);
    }

    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        for(String key:_map.keySet()) {
            // Each value is cast to Serializable, so a value that is not Serializable throws
            // ClassCastException here.
            bundle.putSerializable(key,(Serializable)_map.get(key));
        }
        return bundle;
    }

    /**
     * Gson parses every JSON number as Double, so this is the getter to use for numeric fields; a
     * string value throws ClassCastException.
     */
    public Double getDouble(String key) {
        return (Double)_map.get(key);
    }
}
