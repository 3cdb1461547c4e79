package com.oracle.jipher.pki.x509;

import com.oracle.jipher.pki.internal.CrlFileName;
import com.oracle.jipher.pki.internal.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.security.auth.x500.X500Principal;

/**
 * Supports a file-based system for storing and retrieving X.509 CRLs.
 * Each CRL is stored in a single file and this class provides functionality to
 * manage and load those files.
 * <p>
 * <a id="moc_comparison"></a><a id="compatibility"></a>This class allows JIPHER
 * format files to be co-located in the same directory/folder as JGuard format files.
 * Depending on the value of the {@linkplain Mode Mode} attribute of the constructor,
 * this class will either load and delete only persisted CRLs in the JIPHER standard,
 * or will read both JGUARD format and JIPHER standard to allow both to be co-located and for
 * there to be no need to migrate existing JGUARD format files.
 * <p>
 * With {@linkplain Mode#COMPATIBILITY Mode.COMPATIBILITY} it will not create any JGUARD
 * Format files but they will be included in any read/load/delete operations.
 * When creating new CRLs, only the JIPHER Standard naming is used, whatever the mode.
 */

public class CrlFileStore {
    public enum Mode {
        /**
         * Any created (or deleted) CRLs will be in the JIPHER STANDARD format.
         * When reading CRLs only CRL files in the STANDARD format will be included
         * in the search results.
         */
        STANDARD,

        /**
         * Created CRLs will be in the STANDARD format, but CRL files in both
         * STANDARD and JGUARD format will be included in read/load/delete
         * search results.
         */
        COMPATIBILITY,
    }

    /**
     * A check on the file alone, applied before the file is opened, so non-matching files are
     * never parsed.
     */
    interface FileFilter {
        boolean matches(File f);
    }

    /**
     * Applied after parsing, so it can test the CRL content as well as the file.
     */
    interface CrlFilter {
        boolean matches(File f, X509CRL crl);
    }

    /**
     * Receives each file and CRL pair that passed both filters, in listFiles order.
     */
    interface Collector {
        void collect(File f, X509CRL crl);
    }

    private static final Debug DEBUG = Debug.getInstance("CrlFileStore");
    private Path storePath;
    /**
     * Coordinates only threads that share this instance. Other instances or processes using the
     * same directory are not excluded.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock();
    private CertificateFactory cf;
    /**
     * True for STANDARD or a null mode, in which case CrlFileName name checks are applied. False
     * for COMPATIBILITY, where every regular file is parsed and matched by content alone.
     */
    private boolean standardNamesOnly;

    /**
     * Initializes a new instance of a CRL store, creating the directory where
     * it is to be located. The directory must not already exist.
     * These CRL files will be in the JIPHER standard format.
     *
     * @param outputDir
     *     The path to the directory where the persisted CRLs are to be located.
     *
     * @return A new CrlFileStore instance
     *
     * @throws CrlStoreException
     *     If the directory cannot be created or if a CertificateFactory
     *     cannot be created for X.509 certificates
     */
    public static CrlFileStore create(Path outputDir) throws CrlStoreException {
        try {
            // Fails if the directory already exists or its parent is missing, which enforces the
            // "must not already exist" rule.
            Files.createDirectory(outputDir);
        } catch (IOException e) {
            throw new CrlStoreException("Could not create store path", e);
        }
        return new CrlFileStore(outputDir, Mode.STANDARD);
    }

    /**
     * Initializes a new instance of a CRL store.
     * The CRL files may be in the JIPHER standard format, or if mode is Mode.COMPATIBILITY
     * they may be in the JGUARD format.
     *
     * @param storePath
     *     The path to the chosen directory, which must already exist and be a
     *     directory.
     * @param mode
     *     The mode that describes the combination of file-naming formats that
     *     may be present in the store-path directory.
     *
     * @return A new CrlFileStore instance
     *
     * @throws CrlStoreException
     *     If the provided storePath isn't a directory or if a CertificateFactory
     *     cannot be created for X.509 certificates
     */
    public static CrlFileStore open(Path storePath, Mode mode) throws CrlStoreException {
        return new CrlFileStore(storePath, mode);
    }

    /**
     * Initializes a new instance of a CRL store
     *
     * @param storePath The path to the chosen directory
     * @param mode Mode describing the combination of file-naming formats that
     *             may be present in the store-path directory.
     *
     * @throws CrlStoreException if the provided storePath isn't a directory or
     * if a CertificateFactory could not be generated for X509 certificates
     */
    private CrlFileStore (Path storePath, Mode mode) throws CrlStoreException {
        // A null path, a missing path or a path that is not a directory is rejected here, before
        // any file is read.
        if (storePath != null && storePath.toFile().exists() && storePath.toFile().isDirectory()) {
            this.storePath = storePath;
        } else {
            throw new CrlStoreException("CRL Store Path must exist and be a directory");
        }
        // A null mode behaves the same as STANDARD.
        standardNamesOnly = mode == null || mode == Mode.STANDARD;
        try {
            cf = CertificateFactory.getInstance("X.509");
        } catch (CertificateException e) {
            throw new CrlStoreException(e);
        }
    }

    /**
     * Returns a collection of {@code X500Principal} instances representing the
     * distinct issuers of all the CRLs held in the store.
     *
     * @return the issuers with CRLs currently in the store (or an empty
     * collection if no CRLs are in the store).
     *
     * @throws CrlStoreException if something goes wrong when reading the CRLs
     */
    public Collection<X500Principal> getIssuers() throws CrlStoreException {

        Set<X500Principal> issuers = new HashSet<>();
        // The HashSet collapses CRLs from the same issuer into one entry.
        findAndCollect(f -> !standardNamesOnly || CrlFileName.isSupportedName(f),
                (f, c) -> !standardNamesOnly || CrlFileName.isForCrl(f, c),
                (f, c) -> issuers.add(c.getIssuerX500Principal()));

        return Collections.unmodifiableSet(issuers);
    }

    /**
     * Load all the CRLs from the store with the specified {@code X500Principal}
     * issuer.
     *
     * @param issuer The CRL issuer
     *
     * @return a Collection of X509CRL instances with the provided {@code issuer},
     *  or an empty collection if the issuer does not apply to any CRLs
     *
     * @throws CrlStoreException if one or more of the CRL files in the store
     *  are corrupted in some way and cannot be read.
     */
    public Collection<X509CRL> load(X500Principal issuer) throws CrlStoreException {
        Set<X509CRL> set = new HashSet<>();
        // The content check on the issuer applies in both modes, since the name filter is skipped
        // when standardNamesOnly is false.
        findAndCollect(f -> !standardNamesOnly || CrlFileName.isForIssuer(f, issuer),
                (f, c) -> issuer.equals(c.getIssuerX500Principal()),
                (f, c) -> set.add(c));
        return Collections.unmodifiableSet(set);
    }

    /**
     * Adds the specified CRL to this store.
     *
     * @param toAdd The CRL to be added to the store
     *
     * @throws CRLException if the encoding of the provided {@code toAdd}
     *     cannot be obtained
     * @throws IOException if a file in the store path cannot be read or the
     *     CRL cannot be written to the store path
     * @throws CrlStoreException if any previously existing file with a
     *     matching name cannot be read as a CRL
     */
    public void add(X509CRL toAdd) throws CRLException, IOException, CrlStoreException {

        Map<File, X509CRL> crls = new LinkedHashMap<>();

        // X509CRL.equals compares encoded forms, so only a byte-identical CRL counts as already
        // present.
        findAndCollect(f -> !standardNamesOnly || CrlFileName.isForCrl(f, toAdd),
                (f, c) -> c.equals(toAdd),
                crls::put);

        if (! crls.isEmpty()) {
                DEBUG.println(() -> "CRL already exists, nothing to be done.");
                return;
        }

        // The read lock held by findAndCollect was released before this point. The loop below
        // rechecks candidate names while holding the write lock.
        lock.writeLock().lock();
        try {
            int suffix = 0;
            // Candidate names differ only by suffix, tried as 0, 1, 2 and so on, until a free name
            // or an identical CRL is found.
            Path tstFile = Paths.get(storePath.toString(),
                    CrlFileName.create(toAdd, suffix));
            // Because findAndCollect above uses comparison against jipher-name
            // and might already have compared against JGUARD format name.
            // Repeat checks here against JIPHER filenames
            while (Files.exists(tstFile)) {
                // An IOException while reading a candidate propagates out of add. Only a
                // CRLException skips to the next suffix.
                try (FileInputStream fis = new FileInputStream(tstFile.toFile())) {
                    X509CRL crl = (X509CRL) cf.generateCRL(fis);
                    if (crl.equals(toAdd)) {
                        DEBUG.println(() -> "CRL already exists, nothing to be done.");
                        return;
                    }
                } catch (CRLException e) {
                    // Unreadable file; move on to the next candidate name
                }
                tstFile = Paths.get(storePath.toString(),
                        CrlFileName.create(toAdd, ++suffix));
            }

            Path newCrlFile = tstFile.toAbsolutePath();
            // CREATE_NEW fails with FileAlreadyExistsException instead of overwriting if the name
            // appears after the exists check.
            Files.write(newCrlFile, toAdd.getEncoded(), StandardOpenOption.CREATE_NEW);
            DEBUG.println(() -> "Created CRL file: " + newCrlFile.toString());
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Deletes a CRL from the CRL store.
     *
     * @param toDelete The CRL to be deleted
     *
     * @return {@code true} if a CRL was deleted, {@code false} otherwise.
     *
     * @throws CrlStoreException
     *     if the store path is not valid or a matching file cannot be read
     *     as a CRL
     */
    public boolean delete(X509CRL toDelete) throws CrlStoreException {
        return delete(f -> !standardNamesOnly || CrlFileName.isForCrl(f, toDelete),
                (f, c) -> c.equals(toDelete));
    }

    /**
     * Deletes a CRL from the CRL store which must have a matching {@code
     * issuerToDelete} matching the issuer of the target CRL, and a matching
     * date as found in the target CRL's <code>thisUpdate</code> attribute.
     *
     * @param issuerToDelete the issuer of the target CRL
     *
     * @param thisUpdate the thisUpdate date found in the target CRL
     *
     * @return {@code true} if a CRL was deleted, {@code false} otherwise, e.g. if a
     * CRL matching the provided arguments does not exist in the store.
     *
     * @throws CrlStoreException
     *      if the store path is not valid or a matching file cannot be read
     *      as a CRL
     */
    public boolean delete(X500Principal issuerToDelete, Date thisUpdate) throws CrlStoreException {

        return delete(f -> !standardNamesOnly || CrlFileName.isForIssuer(f, issuerToDelete),
                (f, c) -> c.getIssuerX500Principal().equals(issuerToDelete)
                    && c.getThisUpdate().equals(thisUpdate));
    }

    /**
     * Deletes all files in the {@code storePath} directory which have names
     * that match the {@code fileFilter} and whose content is a CRL which
     * matches the {@code crlFilter}
     *
     * @param fileFilter determines which files should be passed to the {@code
     *                   crlFilter} to delete {@code true}, or ignore {@code
     *                   false}
     *
     * @param crlFilter specifies which files should be deleted based on the
     *                  content of the file(s).
     *
     * @return {@code true} if at least one file was deleted, {@code false}
     *                     otherwise
     *
     * @throws CrlStoreException if the store path is not valid or a file
     *                 matching the {@code fileFilter} cannot be read as a CRL
     */
    private boolean delete(FileFilter fileFilter, CrlFilter crlFilter) throws CrlStoreException {
        // The search runs under the read lock. The deletion below takes the write lock separately.
        Map<File, X509CRL> crls = find(fileFilter, crlFilter);

        if (crls.isEmpty()) {
            DEBUG.println("No matching CRLs found to delete");
            return false;
        }
        lock.writeLock().lock();
        boolean deleted = false;
        try {
            for (File f : crls.keySet()) {
                try {
                    // A file that has already disappeared still counts as deleted.
                    if (f.exists()) {
                        Files.delete(f.toPath());
                    }
                    DEBUG.println(() -> "Deleted CRL file: " + f.toString());
                    deleted = true;
                } catch (IOException e) {
                    // A failed deletion is only logged. The remaining files are still tried, and
                    // the result is false only if none succeeded.
                    DEBUG.println(() -> "Failed to delete CRL file: " + f.toString());
                }
            }
        } finally {
            lock.writeLock().unlock();
        }

        return deleted;
    }

    /**
     * Gets a list of files in the directory provided for this CrlStore
     * instance that match provided criteria. The lock will be read-locked while
     * the files are searched.
     *
     * @return the list of files and associated CRLs that match the search criteria
     *
     * @param fileFilter a filter on the potential file names
     *
     * @param crlFilter predicate which matches files which contain CRLs that
     * satisfy a given {@link CrlFilter}.
     *
     * @throws CrlStoreException if a problem occurs reading any of the files
     * that match the {@code fileFilter}
     */
    private Map<File, X509CRL> find(FileFilter fileFilter, CrlFilter crlFilter)
            throws CrlStoreException {
        Map<File, X509CRL> fileMap = new LinkedHashMap<>();
        findAndCollect(fileFilter, crlFilter, fileMap::put);
        return fileMap;
    }

    /**
     * Holds the read lock for the whole scan, including collector calls. Collectors must not take
     * the write lock, because a ReentrantReadWriteLock cannot upgrade a read lock.
     */
    private void findAndCollect(FileFilter fileFilter, CrlFilter crlFilter,
            Collector coll) throws CrlStoreException {
        lock.readLock().lock();
        try {
            // listFiles returns null when the path is not a directory or an I/O error occurs.
            File[] files = storePath.toFile().listFiles();
            if (files == null) {
                // The store path is no longer a readable directory
                throw new CrlStoreException("CRL Store path not valid: " + storePath);
            }
            for (File f : files) {
                // Subdirectories and files rejected by the name filter are never opened.
                if (!f.isFile() || !fileFilter.matches(f)) continue;
                try (FileInputStream fis = new FileInputStream(f)) {
                    X509CRL crl = (X509CRL) cf.generateCRL(fis);
                    if (crlFilter.matches(f, crl)) {
                        coll.collect(f, crl);
                    }
                } catch (IOException | CRLException e) {
                    // One unreadable matching file aborts the whole search, and with it
                    // getIssuers, load, add and delete.
                    throw new CrlStoreException("Could not load CRL from file: " + f, e);
                }
            }
        } finally {
            lock.readLock().unlock();
        }
    }
}
