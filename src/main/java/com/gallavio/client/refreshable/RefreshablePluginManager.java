package com.gallavio.client.refreshable;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginFactory;
import com.gallavio.client.source.family.FamilyPlugin;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Keeps registered plugins by id. The folders plugin is held apart and never appears in idMap or
 * in the source lists.
 */
public class RefreshablePluginManager {
    private static final String TAG_LOG = RefreshablePluginManager.class.getSimpleName();

    /* List of well known int id mapped to RefreshablePlugins */
    @Deprecated
    public static final int VIDEOS_ID = 128;
    /**
     * The ids are distinct powers of two. getTag maps the non-deprecated ones plus FAMILY_ID, and
     * any other id reads as "Unknown".
     */
    public static final int CONTACTS_ID = 1;
    public static final int FILES_ID = 256;
    public static final int MUSIC_ID = 512;
    public static final String CONTACTS_TAG = "contacts";

    public static final int FAMILY_ID = 1024;

    public static final String GALLERY_TAG = "gallery";
    public static final int GALLERY_ID = 2048;

    @Deprecated
    public static final String PICTURES_TAG = "pictures";
    @Deprecated
    public static final int PICTURES_ID = 16;
    @Deprecated
    public static final String VIDEOS_TAG = "videos";

    public static final String MUSIC_TAG = "music";
    public static final String FILES_TAG = "files";

    public static final int NO_SOURCE_ID = -1;


    /**
     * Mapping from id to RefreshablePlugin.
     */
    protected final Hashtable<Integer, RefreshablePlugin> idMap =
            new Hashtable<Integer, RefreshablePlugin>();

    /**
     * Array of all the registered source plugins
     */
    protected final Vector<SourcePlugin> sourcePlugins = new Vector<SourcePlugin>();

    protected FamilyPlugin familyPlugin = null;

    /**
     * The folders plugin is different from the other source plugin, only one plugin is instantiated,
     * while the others are configurable
     */
    private FoldersPlugin foldersPlugin = null;

    private final SourcePluginFactory sourcePluginFactory;

    /**
     * The application controller
     */
    private Controller controller;

    public RefreshablePluginManager(SourcePluginFactory sourcePluginFactory) {
        this.sourcePluginFactory = sourcePluginFactory;
    }

    public void setController(Controller controller) {
        this.controller = controller;
    }

    /**
     * Call setController first, because init receives whatever controller is set at this moment.
     * Repeating an id adds a second entry to sourcePlugins, while idMap keeps only the latest one.
     */
    public void setupSourcePlugin(int pluginId) {
        SourcePlugin sourcePlugin = sourcePluginFactory.createSourcePlugin(pluginId);
        sourcePlugin.init(controller);
        sourcePlugins.add(sourcePlugin);
        idMap.put(pluginId, sourcePlugin);
    }

    /**
     * Setup the folder source
     */
    public FoldersPlugin setupFoldersPlugin() {
        // The folders plugin is not put in idMap, so getRefreshablePlugin and getSourcePlugin
        // never return it.
        foldersPlugin = createFoldersPlugin();
        return foldersPlugin;
    }

    /**
     * Setup the family source
     * @return the FamilyPlugin source
     */
    public FamilyPlugin setupFamilyPlugin() {
        // The family plugin goes into idMap but not into sourcePlugins, so the registered, working
        // and enabled source lists never include it. getRefreshablePlugins adds it separately.
        familyPlugin = createFamilyPlugin();
        familyPlugin.init();
        idMap.put(FAMILY_ID, familyPlugin);
        return familyPlugin;
    }

    /**
     * These are overridable hooks, and both use the controller that is set when they are called.
     */
    protected FoldersPlugin createFoldersPlugin() {
        return new FoldersPlugin(controller);
    }

    protected FamilyPlugin createFamilyPlugin() {
        return new FamilyPlugin(controller);
    }

    /**
     * Gets the SourcePlugin associated to the given id or null if no source with the given id is
     * present.
     * @param id the id of the source
     * @return the SourcePlugin associated to the given id, null otherwise
     *
     */
    public SourcePlugin getSourcePlugin(int id) {
        RefreshablePlugin refreshablePlugin = idMap.get(id);
        // This returns null for unknown ids and for plugins that are not SourcePlugins.
        if(refreshablePlugin instanceof SourcePlugin) {
            return (SourcePlugin)refreshablePlugin;
        }
        return null;
    }

    /**
     * Return the refreshable plugin associated to id.
     * @param id the id of the source
     * @return the RefreshablePlugin associated to id, null otherwise
     */
    public RefreshablePlugin getRefreshablePlugin(final int id) {
        return idMap.get(id);
    }

    /**
     * Return the FoldersPlugin source, null if the folders source is not
     * currently present
     * @return the FoldersPlugin source
     */
    public FoldersPlugin getFoldersSource() {
        return foldersPlugin;
    }

    /**
     * Return the FamilyPlugin source
     * @return the FamilyPlugin source
     */
    public FamilyPlugin getFamilyPlugin() {
        return familyPlugin;
    }

    /**
     * Returns a list of all sources which are currently working
     * @return an enumeration of the working sources
     */
    public Enumeration<SourcePlugin> getWorkingSources() {
        Vector<SourcePlugin> newV = new Vector<SourcePlugin>();
        for(SourcePlugin source : sourcePlugins) {
            if(source.isWorking()) {
                newV.add(source);
            }
        }
        return new SortedSourcesEnumeration<SourcePlugin>(newV);
    }

    /**
     * Returns a list of all sources which are working and enabled
     * @return an enumeration of the working sources
     */
    public Enumeration<SourcePlugin> getEnabledAndWorkingSources() {
        Vector<SourcePlugin> sources = new Vector<SourcePlugin>();
        for(SourcePlugin source : sourcePlugins) {
            if(source.getConfig().getEnabled() && source.isWorking()) {
                sources.add(source);
            }
        }
        return new SortedSourcesEnumeration<SourcePlugin>(sources);
    }

    /**
     * Returns the list of all refreshable sources enabled and working
     * @return the list of all the enabled sources.
     */
    public Enumeration<RefreshablePlugin> getRefreshablePlugins() {
        Vector<RefreshablePlugin> vector = new Vector<RefreshablePlugin>();
        Enumeration<SourcePlugin> sourcePlugins = getRegisteredSources();
        while(sourcePlugins.hasMoreElements()) {
            SourcePlugin sourcePlugin = sourcePlugins.nextElement();
            if(sourcePlugin.getConfig().getEnabled() && sourcePlugin.isWorking()) {
                vector.add(sourcePlugin);
            }
        }

        // Family refreshable plugin isn't part of the sources, so it requires
        // to be added explicitly
        if (FamilyHelper.getInstance().familyExists()) {
            vector.add(familyPlugin);
        }

        return new SortedSourcesEnumeration<RefreshablePlugin>(vector);
    }

    public ArrayList<Integer> getMediaRefreshablePluginIds() {
        Enumeration<RefreshablePlugin> refreshablePlugins = getRefreshablePlugins();
        ArrayList<Integer> mediaRefreshablePluginIds = new ArrayList<Integer>();
        while(refreshablePlugins.hasMoreElements()){
            RefreshablePlugin refreshablePlugin = refreshablePlugins.nextElement();
            // For sources this repeats the check made in getRefreshablePlugins. It still filters
            // the family plugin, which was added there without an enabled check.
            if(refreshablePlugin.getConfig().getEnabled() &&
                    refreshablePlugin.isMedia()){
                mediaRefreshablePluginIds.add(refreshablePlugin.getId());
            }
        }
        return mediaRefreshablePluginIds;
    }

    public List<RefreshablePlugin> getMediaRefreshablePlugins() {
        Enumeration<RefreshablePlugin> refreshablePlugins = getRefreshablePlugins();
        List<RefreshablePlugin> mediaRefreshablePlugins = new ArrayList<RefreshablePlugin>();
        while(refreshablePlugins.hasMoreElements()){
            RefreshablePlugin refreshablePlugin = refreshablePlugins.nextElement();
            if(refreshablePlugin.getConfig().getEnabled() &&
                    refreshablePlugin.isMedia()){
                mediaRefreshablePlugins.add(refreshablePlugin);
            }
        }
        return mediaRefreshablePlugins;
    }

    /**
     * Returns the list of all source plugins which have been registered
     * @return the vector of all sources
     */
    public Enumeration<SourcePlugin> getRegisteredSources() {
        // This is a snapshot copy, so plugins set up while a caller iterates are not seen.
        Vector<SourcePlugin> source = new Vector<SourcePlugin>();
        for(SourcePlugin sourcePlugin : sourcePlugins) {
            source.add(sourcePlugin);
        }

        return source.elements();
    }

    /**
     * Return a flag indicating if the specified source is available
     */
    public boolean isSourceAvailable(int id) {
        SourcePlugin sourcePlugin = getSourcePlugin(id);
        return sourcePlugin != null;
    }

    public void resetAllSources() {
        // Folders and family are reset before the registered sources.
        if (getFoldersSource() !=null ) {
            getFoldersSource().reset();
        }

        if (getFamilyPlugin() != null) {
            getFamilyPlugin().reset();
        }

        Enumeration<SourcePlugin> sourcePluginEnumeration = getRegisteredSources();
        while (sourcePluginEnumeration.hasMoreElements()) {
            SourcePlugin sourcePlugin = sourcePluginEnumeration.nextElement();
            if (sourcePlugin != null) {
                sourcePlugin.reset();
                if (sourcePlugin.getConfig() != null) {
                    // The server last sync end time is set to -1 only for sources that have a
                    // config. Sources without one are just reset.
                    sourcePlugin.getConfig().setServerLastSyncEndTime(-1L);
                }
            }
        }
    }

    public static String getTag(int id) {
        String tag;
        switch (id) {
            case FAMILY_ID:
                tag = "family";
                break;
            case FILES_ID:
                tag = FILES_TAG;
                break;
            case CONTACTS_ID:
                tag = CONTACTS_TAG;
                break;
            case MUSIC_ID:
                tag =MUSIC_TAG;
                break;
            case GALLERY_ID:
                tag = GALLERY_TAG;
                break;
            default:
                tag = "Unknown";
        }
        return tag;
    }

    /**
     * Yields elements in ascending getUiSourceIndex order: the bubble sort leaves result
     * descending, and nextElement walks it from the end. For example, indexes 3,1,2 sort to 3,2,1
     * and come out 1,2,3. Every element must be a RefreshablePlugin, or the sort throws
     * ClassCastException.
     */
    private class SortedSourcesEnumeration<E> implements  Enumeration<E> {

        private final Vector<E> refreshablePlugins;

        private final Vector<E> result;
        private int index;

        public SortedSourcesEnumeration(Vector<E> refreshablePlugins) {
            this.refreshablePlugins = refreshablePlugins;
            // Starts at the last slot. An empty vector gives -1, so hasMoreElements is false at
            // once.
            this.index = refreshablePlugins.size()-1;
            this.result = new Vector<E>();

            bubbleSortResult();
        }

        /**
         * This is the descending vector, the reverse of the enumeration order.
         */
        public Vector<E> vector() {
            return result;
        }

        private void bubbleSortResult() {
            int n = refreshablePlugins.size();
            for (E refreshablePlugin : refreshablePlugins) {
                result.add(refreshablePlugin);
            }
            for (int pass=1; pass < n; pass++) {
                // This next loop becomes shorter and shorter
                for (int i=0; i<n-pass; i++) {
                    RefreshablePlugin p0 = (RefreshablePlugin)result.get(i);
                    RefreshablePlugin p1 = (RefreshablePlugin)result.get(i+1);
                    // The strict less-than keeps ties in input order within result, so elements
                    // with equal indexes are returned in reverse input order.
                    if (p0.getUiSourceIndex() < p1.getUiSourceIndex()) {
                        E temp = result.elementAt(i);
                        result.setElementAt(result.elementAt(i+1), i);
                        result.setElementAt(temp, i+1);
                    }
                }
            }

        }


        @Override
        public boolean hasMoreElements() {
            return index >= 0;
        }

        @Override
        public E nextElement() {
            // Calling this past the end throws ArrayIndexOutOfBoundsException from elementAt.
            E next = result.elementAt(index);
            index--;
            return next;
        }
    }
}
