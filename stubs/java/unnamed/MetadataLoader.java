// Stand-in for the emoji font loader's metadata loader.
package unnamed;

interface MetadataLoader {
    void load(LoadCallback callback);
}
