public final class ImageLoader {
    // Composite entries combine a base asset with an optional companion data block

    public static byte[] loadAsset(int id) {
        if ((id & 0x1F000000) == 0x06000000 && (id & 0xFF0000) == 0) {
            int index = id & 0x7FFF;
            int dataId = Strings.res[index];
            int mapId = Strings.res[index + 2];
            // The base is resolved recursively, so it can itself be composite.
            byte[] imageData = loadAsset(dataId);
            byte[] mapData = Strings.getBytes(mapId);
            // Without a companion block the base bytes are returned unmerged.
            if (mapData == null) return imageData;
            return BufferMerger.merge(imageData, mapData);
        }
        return Strings.getBytes(id);
    }
}
