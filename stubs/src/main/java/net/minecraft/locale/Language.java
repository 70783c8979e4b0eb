// Stand-in for Minecraft 1.21.1 (not the game): en_us translations, read from every assets/<ns>/lang/en_us.json on the classpath.
package net.minecraft.locale;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonParser;

import net.neoforged.fml.loading.ClasspathResources;

public final class Language {
    private static Language instance;
    private final Map<String, String> translations = new HashMap<>();

    private Language() {
        ClasspathResources.find("assets", "/lang/", "en_us.json").values().forEach(text ->
                JsonParser.parseString(text).getAsJsonObject().entrySet()
                        .forEach(entry -> translations.put(entry.getKey(), entry.getValue().getAsString())));
    }

    /**
     * Built lazily on first call here; the game installs its language at startup.
     */
    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
        }
        return instance;
    }

    public String getOrDefault(String key) {
        return translations.getOrDefault(key, key);
    }
}
