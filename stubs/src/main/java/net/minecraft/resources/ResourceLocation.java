// Stand-in for Minecraft's ResourceLocation: a namespace:path id, only what Dorrovio calls.
package net.minecraft.resources;

import java.util.Objects;
import javax.annotation.Nullable;

public final class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        if (!valid(namespace) || !valid(path)) throw new IllegalArgumentException("Ungültige Id: " + namespace + ":" + path);
        return new ResourceLocation(namespace, path);
    }

    public static ResourceLocation withDefaultNamespace(String path) {
        return fromNamespaceAndPath("minecraft", path);
    }

    public static ResourceLocation parse(String id) {
        ResourceLocation rl = tryParse(id);
        if (rl == null) throw new IllegalArgumentException("Ungültige Id: " + id);
        return rl;
    }

    @Nullable
    public static ResourceLocation tryParse(String id) {
        if (id == null) return null;
        int colon = id.indexOf(':');
        String ns = colon < 0 ? "minecraft" : id.substring(0, colon);
        String p = colon < 0 ? id : id.substring(colon + 1);
        if (ns.isEmpty()) ns = "minecraft";
        return valid(ns) && valid(p) ? new ResourceLocation(ns, p) : null;
    }

    /**
     * Namespace and path share this check, so a '/' passes in a namespace here, which Minecraft's
     * ResourceLocation rejects there.
     */
    private static boolean valid(String s) {
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || c == '/')) return false;
        }
        return true;
    }

    public String getNamespace() { return namespace; }

    public String getPath() { return path; }

    @Override
    public String toString() { return namespace + ":" + path; }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }

    @Override
    public int hashCode() { return Objects.hash(namespace, path); }

    /**
     * Orders by the whole "namespace:path" string, namespace first; Minecraft's ResourceLocation
     * compares the path first and the namespace only on a tie.
     */
    @Override
    public int compareTo(ResourceLocation o) { return toString().compareTo(o.toString()); }
}
