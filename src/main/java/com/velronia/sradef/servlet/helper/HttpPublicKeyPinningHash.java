package com.velronia.sradef.servlet.helper;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Enumeration;

import util.Base64Codec;

/**
 * The HttpPublicKeyPinningHash will compute a hash value appropriate for
 * sending as a header value on HTTP responses using HTTP Public Key Pinning
 * and report this value
 */
public class HttpPublicKeyPinningHash
{
    /**
     * Created on first getInstance call and holds the one cached header value for the JVM.
     */
    private static HttpPublicKeyPinningHash singleton = null;
    
    private boolean keyComputed=false;
    private String keyValue=null;
    
    private HttpPublicKeyPinningHash(){}
    
    public static HttpPublicKeyPinningHash getInstance()
    {
        if (singleton == null)
        {
            singleton = new HttpPublicKeyPinningHash();
        }
        return singleton;
    }
    
    public String getKey()
    {
        // Only compute the value from the ssl certificate, the first time that
        // it's requested, and return the same value thereafter. 
        if(keyComputed)
        {
            return keyValue;
        }
           
        // The flag is set before any work, so a failed load is never retried; later calls return
        // keyValue as the first attempt left it, which is null on failure.
        keyComputed=true;
        
        // Get a reference to the keystore that is used when https is used
        // for the SSL Connector
        String keyStoreFileName=System.getProperty("javax.net.ssl.keyStore");
        
        // Check if the keystore type has been configured
        String keyStoreType = System.getProperty("KeystoreTypeForTC", "JKS");
        
        // Check if the keystore password is available
        String keyStorePassword=System.getProperty("SSLCertificatePassword", "password");
        
        // Without the javax.net.ssl.keyStore property, or when its file is missing, no pin is
        // built and null is returned.
        if( (keyStoreFileName!=null)
            && (keyStorePassword!=null)
           )
        {
            File keyStoreFile = new File(keyStoreFileName);
            if(keyStoreFile.exists())
            {
                
                try
                {
                    KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                    InputStream is = new FileInputStream(keyStoreFile);
                    
                    try
                    {
                        keyStore.load(is, keyStorePassword.toCharArray());
                    } catch (Exception e)
                    {
                        LoggingFW.log(30000, this, "Unable to load SSL certficate for HPKP. " + e.getMessage());
                        // Returning here bypasses the outer catch, but the finally still closes
                        // the stream, and keyValue stays null for good.
                        return null;
                    }
                    finally
                    {
                            is.close();
                    }
                    
                    // The final pin value to be sent in the header will be
                    // built up here
                    StringBuffer pins = new StringBuffer();
                    
                    // One pin per certificate found in the keystore
                    Enumeration<String> aliases = keyStore.aliases();
                    // Each alias adds one pin, so two aliases give pin-sha256="A";pin-sha256="B";
                    // max-age=86400.
                    while (aliases.hasMoreElements()) 
                    {
                        String oneAlias = aliases.nextElement();
                        Certificate cert = keyStore.getCertificate(oneAlias);
                        
                        MessageDigest md = MessageDigest.getInstance("SHA-256");
                        // The hash covers the encoded public key rather than the whole
                        // certificate, so a renewed certificate with the same key keeps its pin.
                        byte[] digest = md.digest(cert.getPublicKey().getEncoded());
                        pins.append("pin-sha256=\"").append(new String(Base64Codec.encode(digest))).append("\";");
                    }
                    
                    // One day is 24 * 60 * 60 = 86400 seconds.
                    final int oneDayInSeconds = 86400;
                    pins.append(" max-age=" + oneDayInSeconds);
                    
                    keyValue = pins.toString(); 
                } 
                catch (Exception e)
                {
                   // Any failure while building the pins leaves keyValue null, so no header is
                   // sent.
                   LoggingFW.log(40000, this, "Unable to load HPKP header. "+ e.getMessage() );
                }
                
            }
        }
        
        return keyValue;
    }
}
