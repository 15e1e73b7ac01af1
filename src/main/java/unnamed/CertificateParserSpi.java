/*
 * Abstract reader contract: engineInit takes an InputStream, then engineRead and engineReadAll
 * return one object or a collection.
 */
package unnamed;

import java.io.InputStream;
import java.util.Collection;

public abstract class CertificateParserSpi {
    public abstract void engineInit(InputStream in);

    public abstract Object engineRead() throws CertificateStreamException;

    public abstract Collection engineReadAll() throws CertificateStreamException;
}
