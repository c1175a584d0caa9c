/*
 * Holds a thread-safe set of image sources, filled one at a time or by parsing a JSON array
 * string. setSources builds a Gson instance with SourcesDeserializer registered for HashSet, which
 * turns each array object into a new Source by copying its recognised keys. Parsed sources are
 * added to the existing set rather than replacing it, and getSourcesList hands out the field
 * itself rather than a copy.
 */
package net.sourceforge.midevio;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import net.sourceforge.midevio.vo.Source;

import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

public class Configuration {

    private static Logger log = Red5LoggerFactory.getLogger(Configuration.class, "imux");

	// image sources
	private volatile CopyOnWriteArraySet<Source> sources;
	
	public Configuration() {
		sources = new CopyOnWriteArraySet<Source>();
	}
	
    @SuppressWarnings("unchecked")
	public void setSources(String sourcesStr) {
    	GsonBuilder builder = new GsonBuilder();
    	Set<Source> deserialized = new HashSet<Source>();
    	// Registering for HashSet.class, the same class passed to fromJson below, routes parsing
    	// through SourcesDeserializer instead of Gson's default collection handling.
    	builder.registerTypeAdapter(deserialized.getClass(), new SourcesDeserializer());
    	Gson gson = builder.create();
    	deserialized = gson.fromJson(sourcesStr, deserialized.getClass());
    	// A null result or an empty array only logs, leaving any earlier sources in place.
    	if (deserialized != null && !deserialized.isEmpty()) {
        	// Set semantics keep a Source that equals one already held from being added twice.
        	sources.addAll(deserialized);
            log.debug("Sources: {}", sources);
    	} else {
    		log.info("Sources were not specified");
    	}
    }

    public Set<Source> getSourcesList() {
        return sources;
    }

    public void addSource(Source src) {
        sources.add(src);
    }
    
    private static class SourcesDeserializer implements JsonDeserializer<Set<Source>> {

		@Override
		public Set<Source> deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
			Set<Source> list = new HashSet<Source>();
			log.trace("Element: {} Type: {}", json, typeOfT);
			// Input that is not a JSON array fails here rather than producing an empty set.
			JsonArray arr = json.getAsJsonArray();
			for (int i = 0; i < arr.size(); i++) {
				JsonObject obj = arr.get(i).getAsJsonObject();
				Source src = new Source();
				// Keys other than the seven below are skipped, and a value of the wrong JSON type
				// throws from its getAs call.
				for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
					String key = entry.getKey();
					log.trace("Key {} value {}", key, entry.getValue());
					if ("url".equals(key)) {
						src.setUrl(entry.getValue().getAsString());
					} else if ("width".equals(key)) {
						src.setWidth(entry.getValue().getAsInt());
					} else if ("height".equals(key)) {
						src.setHeight(entry.getValue().getAsInt());
					} else if ("bitrate".equals(key)) {
						src.setBitrate(entry.getValue().getAsInt());
					} else if ("interval".equals(key)) {
						src.setInterval(entry.getValue().getAsLong());
					} else if ("live".equals(key)) {
						src.setLive(entry.getValue().getAsBoolean());
					} else if ("archive".equals(key)) {
						src.setArchive(entry.getValue().getAsBoolean());
					} 
				}
				// Two objects that yield equal Source values collapse into one entry.
				list.add(src);
			}
			return list;
		}
    	
    }

}
