public final class ImageLoader {
    // Composite entries combine a base asset with an optional companion data block

    public static byte[] loadAsset(int id) {
        if ((id & 0x1F000000) == 0x06000000 && (id & 0xFF0000) == 0) {
            int index = id & 0x7FFF;
            int baseId = Strings.res[index];
            int companionId = Strings.res[index + 2];
            // The base is resolved recursively, so it can itself be composite.
            byte[] imageData = loadAsset(baseId);
            byte[] companionData = Strings.getBytes(companionId);
            // Without a companion block the base bytes are returned unmerged.
            if (companionData == null) return imageData;
            return BufferMerger.merge(imageData, companionData);
        }
        return Strings.getBytes(id);
    }
}
