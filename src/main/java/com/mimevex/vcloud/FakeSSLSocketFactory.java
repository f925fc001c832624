package com.mimevex.vcloud;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;

/**
 *
 * This class gives the https socket factory for the vCloud client: it accepts any certificate
 * and host name, as vCloud servers often have self-signed ones.
 *
 * @see CloudManager#login(String, String, String)
 */
public class FakeSSLSocketFactory
{
   /**
    * The checked exceptions come from the SSLSocketFactory constructor, which builds its SSL
    * context with the given trust strategy and host name verifier.
    */
   public static SSLSocketFactory getInstance() throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException
   {
	   return new SSLSocketFactory(new TrustStrategy()
	   {
		   public boolean isTrusted(X509Certificate[] chain, String authType)
		   {
			   return true;
		   }
	   }, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
   }
}
