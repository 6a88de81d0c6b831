/*
 * Keeps the last good server answers as text files in one directory, one file per key, and gives
 * them back; a key with no file gives null.
 */
package im.getsocial.plugin.cache

class Cache {
    private final File dir

    Cache(File dir) {
        this.dir = dir
    }

    void put(String key, String value) {
        dir.mkdirs()
        fileFor(key).write(value, "UTF-8")
    }

    String get(String key) {
        File file = fileFor(key)
        return file.isFile() ? file.getText("UTF-8") : null
    }

    private File fileFor(String key) {
        return new File(dir, URLEncoder.encode(key, "UTF-8"))
    }
}
