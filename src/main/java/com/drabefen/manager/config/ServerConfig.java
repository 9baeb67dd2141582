/*
 * Stores server addresses in a private preferences file named "servers". A string set under the
 * key "public" holds public cloud servers; it is fed from ConfConfig defaults and from the add
 * methods. Other keys hold addresses by type. initSharePreference seeds them from the bundled
 * asset network.xml, and updateAddress changes them. getAddress reads the stored value and falls
 * back to scanning network.xml when the key is absent, so an address is found even before
 * initSharePreference runs.
 */
package com.drabefen.manager.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import com.drabefen.manager.application.BaseApplication;
import com.drabefen.nativeapi.interfaces.ConfConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ServerConfig {

    /**
     * A separate file from ConfigService's "preferences", so both files can use the same key
     * without clashing.
     */
    private static final String DEFAULT_XML_NAME = "servers";
    private static final String PUBLIC_CLOUD = "public";
    private static final String PRIVATE_CLOUD = "private";

    /**
     * Merges into the stored set, so duplicates collapse and existing entries are never removed.
     */
    public static void addPublicCloudServers(Context context, List<String> servers) {
        SharedPreferences preferences = context.getSharedPreferences(DEFAULT_XML_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // copy: the set returned by SharedPreferences must not be modified in place
        Set<String> serverSet = new HashSet<>(preferences.getStringSet(PUBLIC_CLOUD, new HashSet<>()));
        serverSet.addAll(servers);
        editor.putStringSet(PUBLIC_CLOUD, serverSet);
        editor.apply();
    }

    public static void addPublicCloudServer(Context context, String server) {
        SharedPreferences preferences = context.getSharedPreferences(DEFAULT_XML_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Set<String> serverSet = new HashSet<>(preferences.getStringSet(PUBLIC_CLOUD, new HashSet<>()));
        serverSet.add(server);
        editor.putStringSet(PUBLIC_CLOUD, serverSet);
        editor.apply();
    }

    /**
     * Returns the set held by SharedPreferences itself. Callers that need to change it should copy
     * it first, as the add methods do.
     */
    public static Set<String> getPublicCloudSet(Context context) {
        return context.getSharedPreferences(DEFAULT_XML_NAME, Context.MODE_PRIVATE)
                .getStringSet(PUBLIC_CLOUD, new HashSet<>());
    }

    /**
     * Both the merged server set and every address from network.xml are staged on one editor and
     * applied once at the end. If parsing fails partway, the set and the tags read so far are
     * still saved. Asset values overwrite addresses stored earlier under the same tag names.
     */
    public static void initSharePreference(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(DEFAULT_XML_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        String[] publicServers = ConfConfig.getInstance().readClientConfig().lsDefServer;
        Set<String> serverSet = new HashSet<>(preferences.getStringSet(PUBLIC_CLOUD, new HashSet<>()));
        for(String server : publicServers){
            serverSet.add(server);
        }
        editor.putStringSet(PUBLIC_CLOUD, serverSet);
        try (InputStream is = context.getResources().getAssets().open("network.xml")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "utf-8");
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        // nextText throws when an element holds child elements, so the root
                        // element, whose content is the address tags, is skipped.
                        if (!name.equals("root")) {
                            editor.putString(name, parser.nextText());
                        }
                        break;
                }

                // After nextText the parser sits on the END_TAG, so next() moves past the element
                // just read.
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        editor.apply();
    }

    /**
     * Each map value must be non-null because equals is called on it. A value equal to the current
     * address, whether stored or from the asset, is not written. For example, type->X, where
     * network.xml has X and nothing is stored, writes nothing.
     */
    public static void updateAddress(Context context, Map<String, String> addresses) {
        SharedPreferences.Editor editor = context.getSharedPreferences(DEFAULT_XML_NAME, Context.MODE_PRIVATE)
                .edit();
        for (String type : addresses.keySet()) {
            String oldAddress = getAddress(context, type);
            if (!addresses.get(type).equals(oldAddress)) {
                editor.putString(type, addresses.get(type));
            }
        }

        editor.apply();
    }

    /**
     * Returns null when neither the preferences nor network.xml have the type. The asset scan
     * keeps going after a match, so the last element with that name wins. A parse or I/O error
     * keeps whatever was found before it.
     */
    public static String getAddress(Context context, String type) {
        SharedPreferences preferences = context.getSharedPreferences(DEFAULT_XML_NAME, Context.MODE_PRIVATE);
        String result = preferences.getString(type, null);
        if (result == null) {
            try (InputStream is = context.getResources().getAssets().open("network.xml")) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(is, "utf-8");
                int eventType = parser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            String name = parser.getName();
                            if (type.equals(name)) {
                                result = parser.nextText();
                            }
                            break;
                    }

                    eventType = parser.next();
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Uses the application context from BaseApplication, for callers that have no Context of their
     * own.
     */
    public static String getAddress(String type) {
        return getAddress(BaseApplication.getContext(), type);
    }
}
