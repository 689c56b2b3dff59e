// Stand-in for the text toolkit's emoji font-loaded state source.
package unnamed;

interface FontLoadedSource {
    ReadableValue getFontLoaded();
}
