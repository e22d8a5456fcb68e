/*
 * Holds one header name and value for FastPostHttp requests.
 */
package unique.packagename.http;

public class HeaderPair {
    public String name;
    public String value;

    public HeaderPair(final String name, String value) {
        this.name = name;
        this.value = value;
    }
}
