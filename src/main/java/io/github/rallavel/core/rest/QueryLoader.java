/*
 * Looks up queries by id and reads the XML classpath resource only when the id is not already
 * cached. Each load parses the whole file and caches every query it finds. Later lookups for the
 * file's other ids are then served from memory while they remain among the 30 most recently used.
 * One shared instance is reached through getInstance().
 */
package io.github.rallavel.core.rest;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * This class is responsible for loading the named REST API queries from XML files and storing
 * them as key/value pairs for later use.
 */
public class QueryLoader {

    private static final Logger LOG = Logger.getLogger(QueryLoader.class.getName());
    /**
     * Holds at most 30 queries; the least recently used one is dropped beyond that.
     */
    private final LRUCache<String, Query> cache = new LRUCache<>(30);

    /**
     * Returns null when the id is absent from the file or loading failed, because load errors are
     * only logged.
     */
    public Query get(final String queryId, final String path) {
        Query result = cache.get(queryId);
        if (result == null) {
            loadFromClasspath(queryId, path);
            result = cache.get(queryId);
        }

        return result;
    }

    private void loadFromClasspath(final String queryId, String path) {
        final ClassLoader classLoader = QueryLoader.class.getClassLoader();
        // Any exception from opening or parsing is logged and swallowed, and queries cached before
        // the failure stay cached.
        try (final InputStream stream = classLoader.getResourceAsStream(path)) {
            loadFromInputStream(queryId, stream);
        } catch (Exception err) {
            LOG.log(Level.SEVERE, "failed to load Rest Api from classpath: "+path, err);
        }
    }

    private void loadFromInputStream(final String queryId, final InputStream inputStream) throws Exception {
        Query wanted = null;
        final XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        final XMLStreamReader streamReader = inputFactory.createXMLStreamReader(inputStream);

        streamReader.nextTag();

        while(streamReader.hasNext()){

            final int event = streamReader.next();

            switch(event){
                case XMLStreamConstants.START_ELEMENT:
                    String tag = streamReader.getLocalName();
                    if(tag.equals("query")){
                        final String id = streamReader.getAttributeValue(null, "id");
                        final Query.Verb verb = Query.Verb.fromValue(streamReader.getAttributeValue(null, "verb"));
                        final String uri = streamReader.getAttributeValue(null, "uri");
                        // A query with no id, or with a verb that fromValue maps to null, is
                        // skipped. A missing uri defaults to "/".
                        if (id == null || verb == null) {
                            continue;
                        }

                        final Query query = new Query(verb, uri != null ? uri : "/");
                        // getElementText() reads text up to the end tag, so the body must be plain
                        // text without child elements, and surrounding whitespace is trimmed.
                        query.setBody(streamReader.getElementText().trim());
                        // A repeated id overwrites the earlier one, so the last in the file wins.
                        cache.put(id, query);
                        if (id.equals(queryId)) {
                            wanted = query;
                        }
                    }
                    continue;
                default:
            }
        }
        // Later queries of a file larger than the cache may have evicted the wanted one, so it is
        // put again as the most recent entry.
        if (wanted != null) {
            cache.put(queryId, wanted);
        }
    }

    /**
     * An access-ordered LinkedHashMap, so each get or put moves an entry to the newest end. After
     * each insertion, removeEldestEntry drops the least recently used entry once size exceeds
     * maxEntries.
     */
    private static class LRUCache<K,V> extends LinkedHashMap<K, V> {
        private final static int DEFAULT_INITIAL_CAPACITY = 16;
        private final static float DEFAULT_LOAD_FACTOR = 0.75F;

        private final int maxEntries;

        LRUCache(int initialCapacity, float loadFactor, int maxEntries){
            super(initialCapacity, loadFactor, true);
            this.maxEntries = maxEntries;
        }

        LRUCache(int initialCapacity, int maxEntries){
            this(initialCapacity, DEFAULT_LOAD_FACTOR, maxEntries);
        }

        LRUCache(int maxEntries){
            this(DEFAULT_INITIAL_CAPACITY, maxEntries);
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            return size() > maxEntries;
        }
    }

    private QueryLoader() {}

    /**
     * The holder class is initialised only on first use, and the JVM does that once, so exactly
     * one instance is created.
     */
    public static QueryLoader getInstance() {
        return LazyHolder.INSTANCE;
    }

    private static class LazyHolder {
        static final QueryLoader INSTANCE = new QueryLoader();
    }
}
