/*
 * Loads a comma-separated port-to-service table from a raw resource once and caches it in a static
 * map shared by all callers. setAppContext must run before the first getServices call.
 */
package com.app.terminal;

import android.content.Context;
import android.content.res.Resources;
import android.util.ArrayMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

public class ServiceRegistry {
    static Map<Integer, ServiceEntry> services = null;
    static Context appContext = null;

    public static class ServiceEntry {
        public String port, name;
        public ServiceEntry(String port, String name) {
            this.port = port;
            this.name = name;
        }
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }


    public static Map<Integer, ServiceEntry> getServices() {
        // If the resource is missing, the cache has already been set to an empty map, so this call
        // returns an empty map and later calls return the cached empty one without retrying.
        if (services == null) {
            services = new LinkedHashMap<Integer, ServiceEntry>();
            InputStream inputStream;
            try {
                inputStream = appContext.getResources().openRawResource(R.raw.services);
            } catch (Resources.NotFoundException e) {
                return new ArrayMap<Integer, ServiceEntry>();
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            try {
                while ((line = in.readLine()) != null) {
                    // Each line is port,name, and a later line with the same port replaces the
                    // earlier entry. A line whose port does not parse ends loading, keeping the
                    // entries read so far.
                    String items[] = line.split(",");
                    services.put(Integer.parseInt(items[0]), new ServiceEntry(items[0], items[1]));
                }
            } catch (IOException e) {
            } catch (NumberFormatException e) {
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return services;
    }
}
