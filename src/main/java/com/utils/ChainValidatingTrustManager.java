package com.utils;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * X509TrustManager that reorders the server certificate chain by matching issuer and subject
 * fields (so that consecutive certificates go from leaf to root) and then delegates to the
 * default {@link TrustManager} created for the given key store.
 */
public class ChainValidatingTrustManager implements X509TrustManager {
	
	private X509TrustManager delegate=null;
	
	/**
	 * Only the first manager from the factory is used. It must be an X509TrustManager, or the cast
	 * fails.
	 */
	public ChainValidatingTrustManager(KeyStore keystore) throws KeyStoreException, NoSuchAlgorithmException {
		TrustManagerFactory tmfactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmfactory.init(keystore);
		TrustManager[] managers = tmfactory.getTrustManagers();
		
		if( managers.length==0)
			throw new NoSuchAlgorithmException("no trust manager found");
		
		delegate = (X509TrustManager) managers[0];
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		delegate.checkClientTrusted(chain, authType);
	}



	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		
		// Stays the full length when the chain has a single certificate.
		int max_chain = chain.length;  
		// nothing to reorder for a single certificate
		if (chain.length>1) {
			// holds boolean if tree form consecutive certificates
			// from leaf to root
			int i;
			// After step i, chain[i+1] holds the issuer of chain[i]. Swaps reorder the caller's
			// array in place. For example, [leaf, root, intermediate] becomes [leaf, intermediate,
			// root].
			for (i=0; i<chain.length;i++) {
				boolean issuerFound=false;
				for(int j=(i+1);j<chain.length;j++) {
					if(chain[i].getIssuerDN().equals(chain[j].getSubjectDN())) {
						X509Certificate tmp;
						if (j!=i+1) {
							tmp = chain[j];
							chain[j]= chain[i+1];
							chain[i+1]=tmp;
						}
						issuerFound=true;
						break;
					}
				}
				// Stops at the first certificate whose issuer is not found later in the array. The
				// last element always stops the loop, so max_chain never exceeds chain.length.
				if (issuerFound==false) {
					break;
				}
			}
			// set index at which certificate list ends
			max_chain = i+1;

			Date now = new Date();
			X509Certificate root = chain[max_chain-1];
			// check only if root is selfsigned
			if (root.getSubjectDN().equals(root.getIssuerDN())) {
				now.after(root.getNotAfter());
			}
		}
		// The delegate gets the whole reordered array, including any certificates after max_chain.
		delegate.checkServerTrusted(chain, authType);
		
	}


	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return delegate.getAcceptedIssuers();
	}
	
}
