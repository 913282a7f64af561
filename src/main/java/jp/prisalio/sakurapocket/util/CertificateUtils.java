/*
 * Builds in-memory KeyStore objects from either an Android KeyChain alias or a password-protected
 * PKCS12 file. getCertificateAlias opens the system chooser, and the alias its callback receives
 * is what the alias-based getKeyStore and getTrustStore take. The key-store builders return a
 * store holding a private key with its certificate chain. The trust-store builders return a store
 * holding only a self-signed certificate, under the entry name "ca". No builder lets an Exception
 * out: a null alias or password, or any caught exception, ends in a null result, and the exception
 * is logged as a warning first.
 */
package jp.prisalio.sakurapocket.util;

import android.app.Activity;
import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.security.KeyChainException;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * Only static methods and no fields, so calls share nothing but the KeyChain and the file system.
 */
public class CertificateUtils {

    /**
     * Client Certificate alias.
     * @param activity Activity
     * @param callback callback methods
     */
    public static void getCertificateAlias(Activity activity,
                                    KeyChainAliasCallback callback) {

        // The chooser is asynchronous: this method returns at once, and the callback later gets
        // the picked alias, or null if the user picks none. Only the key types are restricted, so
        // any installed RSA or DSA key may be offered, with no issuer, host or port filter and
        // nothing preselected.
        KeyChain.choosePrivateKeyAlias(
                activity,
                callback,      /* Receives the chosen alias. */
                new String[]{"RSA", "DSA"},  /* RSA or DSA keys. */
                null,          /* Any issuers. */
                null,          /* Any host. */
                -1,            /* Any port. */
                null);         /* Alias is not specified. */
    }

    /**
     * KeyStore with the client certificate key.
     * @param context context
     * @param alias client certificate alias
     * @return KeyStore, or null on failure
     */
    public static KeyStore getKeyStore(Context context,
                                       String alias) {
        // Stays null unless every step succeeds, so a caller gets either a complete store or null;
        // a null alias skips all work.
        KeyStore ks = null;
        if (alias != null) {
            try {
                // Loading with a null stream on the next line creates an empty in-memory store.
                // Without that load, setKeyEntry would throw KeyStoreException for an
                // uninitialized store.
                KeyStore pks = KeyStore.getInstance("PKCS12");

                pks.load(null, null);

                // get certificates
                X509Certificate[] cs = KeyChain.getCertificateChain(context, alias);

                // get private key
                PrivateKey key = KeyChain.getPrivateKey(context, alias);

                // The KeyChain lookups above may block while the system key service replies and
                // must not run on the main thread; if they do, the exception thrown ends in the
                // last catch. A null key becomes a bare Exception so that same catch logs it as
                // "Exception:null" and the result stays null.
                if (key == null) {
                    throw new Exception();
                }

                // set key
                pks.setKeyEntry(alias, key, null, cs);

                // Assigned only after the entry is stored, so a failure in setKeyEntry leaves the
                // result null.
                ks = pks;

            } catch (KeyStoreException e) {
                // Every handler writes the same warning, tagged with the class's full name, in the
                // form SimpleName:message, e.g. "KeyChainException:" followed by the message, and
                // leaves the result null. The catches differ only in type.
                Log.w(CertificateUtils.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            } catch (FileNotFoundException e) {
                // FileNotFoundException must come before IOException, its superclass, or this
                // catch would be unreachable and would not compile.
                Log.w(CertificateUtils.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            } catch (NoSuchAlgorithmException e) {
                Log.w(CertificateUtils.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            } catch (CertificateException e) {
                Log.w(CertificateUtils.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            } catch (IOException e) {
                Log.w(CertificateUtils.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            } catch (KeyChainException e) {
                Log.w(CertificateUtils.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            } catch (InterruptedException e) {
                Log.w(CertificateUtils.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            } catch (Exception e) {
                // Also takes unchecked failures, such as the one KeyChain throws when called on
                // the main thread, and the bare Exception thrown for a null key.
                Log.w(CertificateUtils.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            }
        }
        return ks;
    }

    /**
     * KeyStore loaded from a PKCS12 file.
     * @param path client certificate path
     * @param password client certificate password
     * @return KeyStore, or null on failure
     */
    public static KeyStore getKeyStore(String path, String password) {

        // Declared outside the try so that the finally block can close it on every path. It stays
        // null when the password is null or the file cannot be opened.
        FileInputStream is = null;
        KeyStore ks = null;

        // A null password returns null without touching the file. A null path makes the
        // FileInputStream constructor throw NullPointerException, which the last catch logs.
        if (password != null) {
            try {
                is = new FileInputStream(path);

                KeyStore pks = KeyStore.getInstance("PKCS12");
                // load reads the whole file and checks it with the password. A wrong password or a
                // file that is not PKCS12 fails here with a caught exception, giving null.
                pks.load(is, password.toCharArray());

                ks = pks;

            } catch (KeyStoreException e) {
                Log.w(CertificateUtils.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            } catch (FileNotFoundException e) {
                Log.w(CertificateUtils.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            } catch (NoSuchAlgorithmException e) {
                Log.w(CertificateUtils.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            } catch (CertificateException e) {
                Log.w(CertificateUtils.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            } catch (IOException e) {
                Log.w(CertificateUtils.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            } catch (Exception e) {
                Log.w(CertificateUtils.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            } finally {
                // Closes the stream whether or not loading worked. A failed close is only logged
                // and does not undo a result that is already assigned.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.w(CertificateUtils.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
                    }
                }
            }
        }
        return ks;
    }

    /**
     * TrustStore with the self-signed certificates of the alias chain.
     * @param context context
     * @param alias client certificate alias
     * @return TrustStore, or null on failure
     */
    public static KeyStore getTrustStore(Context context,
                                         String alias) {
        // Stays null unless the trust store is fully built; a null alias skips all work.
        KeyStore ks = null;
        if (alias != null) {
            try {
                KeyStore pks = KeyStore.getInstance("PKCS12");

                pks.load(null, null);

                // The returned trust store uses the platform's default keystore type, made empty
                // by the null load on the next line.
                KeyStore cks = KeyStore.getInstance(KeyStore.getDefaultType());

                cks.load(null, null);

                // get certificates
                X509Certificate[] cs = KeyChain.getCertificateChain(context, alias);

                // get private key
                PrivateKey key = KeyChain.getPrivateKey(context, alias);

                // An alias without a retrievable private key yields null here, even though the
                // result holds only certificates.
                if (key == null) {
                    throw new Exception();
                }

                // set key
                pks.setKeyEntry(alias, key, null, cs);

                // ca verification, issuer.name == subject.name = ca
                if (cs != null) {
                    // A certificate counts as self-signed when its issuer and subject names match
                    // as strings. In a chain of leaf "CN=device" issued by "CN=Root", then root
                    // "CN=Root" issued by "CN=Root", only the root is stored. Every match goes
                    // under the same name "ca", so the last match in chain order replaces any
                    // earlier one. A null chain skips the loop and returns an empty store.
                    for (X509Certificate c : cs) {
                        if (c.getIssuerDN().getName().equals(c.getSubjectDN().getName())) {
                            cks.setCertificateEntry("ca", c);
                        }
                    }
                }

                // Set only after the loop, so any failure above returns null rather than a partly
                // filled store.
                ks = cks;

            } catch (KeyStoreException e) {
                Log.w(CertificateUtils.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            } catch (FileNotFoundException e) {
                Log.w(CertificateUtils.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            } catch (NoSuchAlgorithmException e) {
                Log.w(CertificateUtils.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            } catch (CertificateException e) {
                Log.w(CertificateUtils.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            } catch (IOException e) {
                Log.w(CertificateUtils.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            } catch (KeyChainException e) {
                Log.w(CertificateUtils.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            } catch (InterruptedException e) {
                Log.w(CertificateUtils.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            } catch (Exception e) {
                Log.w(CertificateUtils.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            }
        }
        return ks;
    }

    /**
     * TrustStore with the self-signed certificates of a PKCS12 file.
     * @param path client certificate path
     * @param password client certificate password
     * @return TrustStore, or null on failure
     */
    public static KeyStore getTrustStore(String path, String password) {

        FileInputStream is = null;
        KeyStore ks = null;

        // A null password returns null at once. A null or missing path fails in the
        // FileInputStream constructor and is logged.
        if (password != null) {
            try {
                is = new FileInputStream(path);

                KeyStore pks = KeyStore.getInstance("PKCS12");
                pks.load(is, password.toCharArray());

                // A separate store of the default type receives the trust certificates; the loaded
                // PKCS12 store is only read.
                KeyStore tks = KeyStore.getInstance(KeyStore.getDefaultType());
                tks.load(null, null);

                // Every alias in the file is scanned, so self-signed certificates from all chains
                // compete for the single "ca" entry, and the last one visited wins.
                Enumeration<String> aliases = pks.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    Certificate[] cs = pks.getCertificateChain(alias);
                    for (Certificate c : cs) {
                        // Non-X.509 certificates are skipped, since issuer and subject names are
                        // read only through X509Certificate.
                        if (c instanceof X509Certificate) {
                            X509Certificate cx = (X509Certificate) c;
                            if (cx.getIssuerDN().getName().equals(cx.getSubjectDN().getName())) {
                                tks.setCertificateEntry("ca", c);
                            }
                        }
                    }
                }

                ks = tks;
            } catch (KeyStoreException e) {
                Log.w(CertificateUtils.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            } catch (FileNotFoundException e) {
                Log.w(CertificateUtils.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            } catch (NoSuchAlgorithmException e) {
                Log.w(CertificateUtils.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            } catch (CertificateException e) {
                Log.w(CertificateUtils.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            } catch (IOException e) {
                Log.w(CertificateUtils.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            } catch (Exception e) {
                Log.w(CertificateUtils.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            } finally {
                // Same close-on-every-path rule as the PKCS12 key-store loader; a failed close is
                // only logged.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.w(CertificateUtils.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
                    }
                }
            }
        }
        return ks;
    }
}
