/*
 * Base for library web services: subclasses supply the logger, and the helpers turn internal
 * failures into LibraryException for clients and look up the authenticated caller.
 * StorageException faults are logged at a severity chosen by fault, then mapped to a client-facing
 * key. Runtime failures and a missing principal always become a generic internal server error.
 */
package com.tortenex.ws.library;

import com.tortenex.server.security.RequestContext;
import com.tortenex.server.userdir.UserPrincipalImpl;

import org.apache.logging.log4j.Logger;

public abstract class AbstractLibraryService
{
    protected abstract Logger getLogger();

    /**
     * Converts runtime exceptions to library exceptions. 
     * 
     * @param e the exception to convert
     * @param method the name of the method from which the exception occurred
     * @return an internal server error exception
     */
    protected LibraryException toLibraryException(RuntimeException e, String method)
    {
        // The stack trace goes only to the log; the client receives just the INTERNAL_SERVER_ERROR
        // key with no details.
        String message = String.format("A runtime exception occurred in method '%s'.", method);
        getLogger().error(message, e);
        return new LibraryException(LibraryException.Keys.INTERNAL_SERVER_ERROR);
    }

    /**
     * Converts a StorageException thrown from the library DB to a LibraryException that is thrown to the client.
     * 
     * @param exception the exception to convert
     * @param method the name of the method from which the exception occurred
     * @return the LibraryException that should be thrown to the client
     */
    protected LibraryException toLibraryException(StorageException exception, String method)
    {
        Logger logger = getLogger();

        LibraryException le = null;
        StorageException.Fault fault = exception.getFault();
        // Severity follows fault: search-expression and access faults log only at debug level,
        // missing, duplicate, depth, timeout and type faults log as warnings, and every other
        // fault, including ILLEGAL_ARGUMENT and DATABASE_FULL, logs as an error.
        switch (fault)
        {
        case INVALID_SEARCH_EXPRESSION:
        case INSUFFICIENT_ACCESS:
            if (logger.isDebugEnabled())
            {
                logger.debug(String.format("An exception occurred in method '%s'.", method), exception);
            }
            break;

        case ITEM_DOES_NOT_EXIST:
        case ITEM_ALREADY_EXISTS:
        case MAXIMUM_FOLDER_DEPTH_EXCEEDED:
        case CONNECTION_TIMEOUT:
        case ILLEGAL_TYPE:
            logger.warn(String.format("An exception occurred in method '%s'.", method), exception);
            break;

        default:
            logger.error(String.format("An exception occurred in method '%s'.", method), exception);
            break;
        }

        // Keys that describe a specific item or input carry the storage arguments, while
        // INSUFFICIENT_ACCESS, MAXIMUM_FOLDER_DEPTH_EXCEEDED and DATABASE_FULL are raised without
        // them.
        if (fault == StorageException.Fault.ITEM_DOES_NOT_EXIST)
        {
            le = new LibraryException(LibraryException.Keys.ITEM_DOES_NOT_EXIST, exception.getArguments());
        }
        else if (fault == StorageException.Fault.ITEM_ALREADY_EXISTS)
        {
            le = new LibraryException(LibraryException.Keys.ITEM_ALREADY_EXISTS, exception.getArguments());
        }
        else if (fault == StorageException.Fault.INSUFFICIENT_ACCESS)
        {
            le = new LibraryException(LibraryException.Keys.INSUFFICIENT_ACCESS);
        }
        else if (fault == StorageException.Fault.ILLEGAL_ARGUMENT)
        {
            le = new LibraryException(LibraryException.Keys.ILLEGAL_ARGUMENT, exception.getArguments());
        }
        else if (fault == StorageException.Fault.INVALID_SEARCH_EXPRESSION)
        {
            le = new LibraryException(LibraryException.Keys.INVALID_SEARCH_EXPRESSION, exception.getArguments());
        }
        else if (fault == StorageException.Fault.MAXIMUM_FOLDER_DEPTH_EXCEEDED)
        {
            le = new LibraryException(LibraryException.Keys.MAXIMUM_FOLDER_DEPTH_EXCEEDED);
        }
        else if (fault == StorageException.Fault.DATABASE_FULL)
        {
            le = new LibraryException(LibraryException.Keys.DATABASE_FULL);
        }
        else if (fault == StorageException.Fault.CONNECTION_TIMEOUT)
        {
            // A connection timeout is reported as a temporary unavailability, keeping its
            // arguments.
            le = new LibraryException(LibraryException.Keys.SERVICE_TEMPORARILY_UNAVAILABLE, exception.getArguments());
        }
        else if (fault == StorageException.Fault.ILLEGAL_TYPE)
        {
            le = new LibraryException(LibraryException.Keys.ILLEGAL_TYPE, exception.getArguments());
        }
        else
        {
            // Any unmapped fault, for example DATABASE_ERROR, lands here after being logged as an
            // error, and returns the generic key.
            le = new LibraryException(LibraryException.Keys.INTERNAL_SERVER_ERROR);
        }
        return le;
    }

    /**
     * A missing principal means the endpoint ran without authentication, so this is logged as a
     * server fault and reported as an internal error.
     */
    protected UserPrincipalImpl getCaller() throws LibraryException
    {
        UserPrincipalImpl user = RequestContext.getAuthenticatedPrincipal();
        if (user == null)
        {
            getLogger().error("No authenticated principal found. This service should require authentication.");
            throw new LibraryException(LibraryException.Keys.INTERNAL_SERVER_ERROR);
        }
        return user;
    }
}
