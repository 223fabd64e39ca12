// Stand-in for the game client's API (dev.xdark.clientapi): a resource id; the file is the classpath resource /assets/<namespace>/<path>.
package dev.xdark.clientapi.resource;

public final class ResourceLocation {
    private final String namespace, path;

    public ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public String getNamespace() { return namespace; }

    public String getPath() { return path; }

    @Override
    public String toString() { return namespace + ":" + path; }
}
