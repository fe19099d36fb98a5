/*
 * Holds the hash, file name and path of one app file; the constructor sets all three, and no code
 * here changes them afterwards.
 */
package m.client.library.plugin.prevention;

/**
 * 앱 파일 하나의 해시 정보 (해시, 파일명, 경로)
 */
public class PreventionData {
    private String hash;
    private String name;
    private String path;

    public PreventionData(String hash, String name, String path) {
        this.hash = hash;
        this.name = name;
        this.path = path;
    }

    public String getHash() {
        return hash;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
