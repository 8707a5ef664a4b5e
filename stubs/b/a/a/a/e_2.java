// Stands in for the shrunk name of cz.msebera httpclient Header (4.3.6): wraps the real header.
package b.a.a.a;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HeaderElement;

public class e_2 implements Header {
    private final Header header;

    public e_2(Header header) {
        this.header = header;
    }

    @Override
    public String getName() {
        return header.getName();
    }

    @Override
    public String getValue() {
        return header.getValue();
    }

    @Override
    public HeaderElement[] getElements() {
        return header.getElements();
    }

    @Override
    public String toString() {
        return header.toString();
    }
}
