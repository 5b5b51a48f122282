/*
 * Publishes import, export, server directory listing and job log listing as document-literal SOAP
 * operations. Each one hands the call to the injected library manager together with the caller
 * returned by getCaller. Every operation turns StorageException and runtime exceptions into
 * LibraryException through toLibraryException, tagged with the operation name. Import and export
 * also write an action log entry for both success and failure.
 */
package com.tortenex.ws.library;

import com.tortenex.logging.LogManager;
import com.tortenex.server.actionlog.ActionLog;
import com.tortenex.server.util.Guid;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import org.apache.logging.log4j.Logger;

/**
 * Exposes export and import functionality to clients. The XML namespace of this class is
 * <code>http://tortenex.tibco.com/ws/2008/12/library.xsd</code>.
 */
@WebService(targetNamespace = "http://tortenex.tibco.com/ws/2008/12/library.xsd")
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL, parameterStyle = SOAPBinding.ParameterStyle.WRAPPED)
public class LibraryImportExportService extends AbstractLibraryService {
    private static final String CLASS = LibraryImportExportService.class.getName();
    private static Logger s_log = LogManager.getLogger(CLASS);

    private final LibraryManager m_libraryManager;

    public LibraryImportExportService(LibraryManager libraryManager) {
        m_libraryManager = libraryManager;
    }

    /**
     * Passes true as the final flag, where the command worker passes false. On success the job id
     * is logged. On failure the log entry gets a null job id, and that includes a runtime
     * exception raised while logging success.
     */
    @WebMethod
    public Guid exportItem(@WebParam(name = "path") String path, @WebParam(name = "location") Guid location,
            @WebParam(name = "types") List<StorageItemType> types,
            @WebParam(name = "includeAccessRights") boolean includeAccessRights) throws LibraryException {
        try {
            Guid jobID = m_libraryManager.exportItem(path, location, types, includeAccessRights, getCaller(),
                    true);
            ActionLog.logLibraryExport(true, location, path, jobID.toString());
            return jobID;
        } catch (StorageException ex) {
            ActionLog.logLibraryExport(false, location, path, null);
            throw toLibraryException(ex, "exportItem");
        } catch (RuntimeException ex) {
            ActionLog.logLibraryExport(false, location, path, null);
            throw toLibraryException(ex, "exportItem");
        }
    }

    /**
     * Follows the same pattern as exportItem, passing the conflict mode and pruning flag on
     * unchanged, with no check made here.
     */
    @WebMethod
    public Guid importItem(@WebParam(name = "path") String path, @WebParam(name = "location") Guid location,
            @WebParam(name = "types") List<StorageItemType> types,
            @WebParam(name = "mode") ConflictResolution mode,
            @WebParam(name = "pruneEmptyDirectories") boolean pruneEmptyDirectories,
            @WebParam(name = "includeAccessRights") boolean includeAccessRights) throws LibraryException {
        try {
            Guid jobID = m_libraryManager.importItem(path, location, types, mode, pruneEmptyDirectories,
                    includeAccessRights, getCaller(), true);
            ActionLog.logLibraryImport(true, location, path, jobID.toString());
            return jobID;
        } catch (StorageException ex) {
            ActionLog.logLibraryImport(false, location, path, null);
            throw toLibraryException(ex, "importItem");
        } catch (RuntimeException ex) {
            ActionLog.logLibraryImport(false, location, path, null);
            throw toLibraryException(ex, "importItem");
        }
    }

    /**
     * Writes no action log entry; errors are only converted.
     */
    @WebMethod
    public ListDirectoryResponse listServerDirectory(@WebParam(name = "path") String path)
            throws LibraryException {
        try {
            return m_libraryManager.listServerDirectory(path, getCaller());
        } catch (StorageException ex) {
            throw toLibraryException(ex, "listServerDirectory");
        } catch (RuntimeException ex) {
            throw toLibraryException(ex, "listServerDirectory");
        }
    }

    @WebMethod
    public List<String> listLog(@WebParam(name = "id") Guid id) throws LibraryException {
        try {
            // Reads the log of a job by the id that importItem or exportItem returned, checked
            // against the caller.
            return m_libraryManager.listImportExportLog(id, getCaller());
        } catch (StorageException ex) {
            throw toLibraryException(ex, "listLog");
        } catch (RuntimeException ex) {
            throw toLibraryException(ex, "listLog");
        }
    }

    /**
     * Gives the base class this class's logger so shared error handling logs under this class's
     * name.
     */
    @Override
    protected Logger getLogger() {
        return s_log;
    }
}
