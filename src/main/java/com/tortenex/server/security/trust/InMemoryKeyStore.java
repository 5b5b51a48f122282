/*
 * Reuses the file key store but overrides saving and CA loading: the root and signing CA loaders
 * each return an empty key store, and saves are silently discarded.
 */
package com.tortenex.server.security.trust;

import com.tortenex.server.config.ConfigurationProperties;

import java.security.KeyStore;

class InMemoryKeyStore extends FileKeyStore {
    InMemoryKeyStore(ConfigurationProperties configProps) throws CAException {
        super(configProps);
    }

    @Override
    protected void saveKeyStore(String subjectDN, KeyStore keyStore) throws CAException {
    }

    @Override
    protected KeyStore loadRootCAKeyStore() throws CAException {
        return KeyStoreUtil.createEmptyKeyStore();
    }

    @Override
    protected KeyStore loadSigningCAKeyStore() throws CAException {
        return KeyStoreUtil.createEmptyKeyStore();
    }
}
