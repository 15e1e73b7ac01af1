/*
 * Mutable parameter bundle for KeyStore load or store calls; each getter returns whatever was last
 * assigned to its public field, so each is null until set.
 */
package unnamed;

import java.io.OutputStream;
import java.security.KeyStore;

public class KeyStoreLoadParams implements KeyStore.LoadStoreParameter {
    public LoadSettings settings;
    public OutputStream outputStream;
    public KeyStore.ProtectionParameter protectionParameter;

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public LoadSettings getSettings() {
        return settings;
    }

    @Override
    public KeyStore.ProtectionParameter getProtectionParameter() {
        return protectionParameter;
    }
}
