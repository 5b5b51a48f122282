package com.tortenex.ws.pub;

import java.util.Collection;
import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * This is the Library Web Service.
 * Using its endpoint, clients can access and manipulate library meta data such as folders and items.
 */
@WebService(targetNamespace = "http://tortenex.tibco.com/ws/pub/2013/03/library.xsd")
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL, parameterStyle = SOAPBinding.ParameterStyle.WRAPPED)
public interface LibraryService {
	/**
	 * Gets the root item.
	 * 
	 * @return the root item.
	 */
	@WebMethod
	LibraryItem getRootItem() throws LibraryServiceException;

	/**
	 * Gets the child items of the specified folder.
	 * 
	 * @param folderId Id of the parent folder.
	 * @return the child items of the specified folder.
	 */
	@WebMethod
	List<LibraryItem> getChildItems(@WebParam(name = "folderId") Guid folderId) throws LibraryServiceException;

	/**
	 * Gets the child items of the specified folder but as if accessed by another user.
	 * 
	 * @param folderId Id of the parent folder.
	 * @param userName The user to run as.
	 * @return the child items of the specified folder.
	 */
	@WebMethod
	List<LibraryItem> getChildItemsAsUser(@WebParam(name = "folderId") Guid folderId, @WebParam(name = "userName") UserName userName) throws LibraryServiceException;

	/**
	 * Gets the specified items.
	 * 
	 * @param itemIds Ids of the items to get.
	 * @return the specified items.
	 */
	@WebMethod
	List<LibraryItem> getItems(@WebParam(name = "itemIds") List<Guid> itemIds) throws LibraryServiceException;

	/**
	 * Gets the specified items but as if accessed by another user.
	 * 
	 * @param itemIds Ids of the items to get.
	 * @param userName The user to run as.
	 * @return the specified items.
	 */
	@WebMethod
	List<LibraryItem> getItemsAsUser(@WebParam(name = "itemIds") List<Guid> itemIds, @WebParam(name = "userName") UserName userName) throws LibraryServiceException;

	/**
	 * Searches for items matching the specified search expression.
	 * 
	 * @param searchExpression A search expression.
	 * @param locationId The ID of the location to search within.
	 * @param maxResults The maximum number of results to return.
	 * @return a list of items matching the specified search expression.
	 */
	@WebMethod
	List<LibraryItem> searchItems(@WebParam(name = "searchExpression") String searchExpression, @WebParam(name = "locationId") Guid locationId, @WebParam(name = "maxResults") int maxResults) throws LibraryServiceException;

	/**
	 * Searches for items as the specified user, using a search expression.
	 * 
	 * @param searchExpression A search expression.
	 * @param locationId The ID of the location to search within.
	 * @param maxResults The maximum number of results to return.
	 * @param userName The user to run as.
	 * @return a list of items matching the specified search expression.
	 */
	@WebMethod
	List<LibraryItem> searchItemsAsUser(@WebParam(name = "searchExpression") String searchExpression, @WebParam(name = "locationId") Guid locationId, @WebParam(name = "maxResults") int maxResults, @WebParam(name = "userName") UserName userName) throws LibraryServiceException;

	/**
	 * Gets a list of the item types stored in the library.
	 * 
	 * @return a list of the item types stored in the library.
	 */
	@WebMethod
	List<String> getItemTypes() throws LibraryServiceException;

	/**
	 * Creates an empty folder.
	 * 
	 * @param title Title of the folder to create.
	 * @param description Description of the folder to create.
	 * @param parentId Id of the parent folder where the new folder should be located.
	 * @return the created folder.
	 */
	@WebMethod
	LibraryItem createFolder(@WebParam(name = "title") String title, @WebParam(name = "description") String description, @WebParam(name = "parentId") Guid parentId) throws LibraryServiceException;

	/**
	 * Sets the title of the specified item.
	 * 
	 * @param itemId Id of the item to set the title for.
	 * @param title Title to set.
	 */
	@WebMethod
	void setTitle(@WebParam(name = "itemId") Guid itemId, @WebParam(name = "title") String title) throws LibraryServiceException;

	/**
	 * Sets the description of the specified item.
	 * 
	 * @param itemId Id of the item to set the description for.
	 * @param description Description to set.
	 */
	@WebMethod
	void setDescription(@WebParam(name = "itemId") Guid itemId, @WebParam(name = "description") String description) throws LibraryServiceException;

	/**
	 * Sets the properties for a specified item.
	 * 
	 * @param itemId Id of the item to set the properties for.
	 * @param properties properties to set for the item.
	 */
	@WebMethod
	void setProperties(@WebParam(name = "itemId") Guid itemId, @WebParam(name = "properties") Collection<LibraryProperty> properties) throws LibraryServiceException;

	/**
	 * Copies items to a specific folder in the library.
	 * 
	 * @param itemIds Ids of the items to copy.
	 * @param destinationFolderId Id of the folder to copy to.
	 * @param conflictResolution How item name conflicts should be resolved.
	 * @return the items that were copied to the destination folder.
	 */
	@WebMethod
	List<LibraryItem> copyItems(@WebParam(name = "itemIds") List<Guid> itemIds, @WebParam(name = "destinationFolderId") Guid destinationFolderId, @WebParam(name = "conflictResolution") LibraryConflictResolution conflictResolution) throws LibraryServiceException;

	/**
	 * Copies folders to a specific folder in the library.
	 * 
	 * @param folders Paths of the folders to copy.
	 * @param destinationFolder Path of the folder to copy to.
	 * @param conflictResolution How conflicts should be resolved.
	 * @return paths of the copied folders.
	 */
	@WebMethod
	List<String> copyFolders(@WebParam(name = "folders") List<String> folders, @WebParam(name = "destinationFolder") String destinationFolder, @WebParam(name = "conflictResolution") LibraryConflictResolution conflictResolution) throws LibraryServiceException;

	/**
	 * Moves a set of items to a destination folder.
	 * 
	 * @param itemIds Ids of the items to move.
	 * @param destinationFolderId Id of the folder to move to.
	 * @param conflictResolution How conflicts should be resolved.
	 * @return the moved items.
	 */
	@WebMethod
	List<LibraryItem> moveItems(@WebParam(name = "itemIds") List<Guid> itemIds, @WebParam(name = "destinationFolderId") Guid destinationFolderId, @WebParam(name = "conflictResolution") LibraryConflictResolution conflictResolution) throws LibraryServiceException;

	/**
	 * Removes the specified items.
	 * 
	 * @param itemIds The ids of the items to remove.
	 */
	@WebMethod
	void removeItems(@WebParam(name = "itemIds")  List<Guid> itemIds) throws LibraryServiceException;


    /**
     * Converts a library path to an id. The id will be the id of the node that the library path points to.
     *
     * @param path Library path that represents the node
     * @param type Which node type to return
     * @return id of the node represented by the library path
     */
    @WebMethod
    Guid pathToId(@WebParam(name = "path") String path, @WebParam(name = "type") String type) throws LibraryServiceException;

    /**
     * Converts a node id to the library path that represents the node.
     *
     * @param itemId id of the node to convert
     * @return library path that represents the node
     */
    @WebMethod
    String idToPath(@WebParam(name = "itemId") Guid itemId) throws LibraryServiceException;

	/**
	 * Retrieves the permissions for the specified item.
	 * 
	 * @param itemId Id of the item to get permissions for.
	 */
	@WebMethod
	AclEntryCollection getPermissions(@WebParam(name = "itemId") Guid itemId) throws LibraryServiceException;

	/**
	 * Assigns the supplied set of permissions to the specified item.
	 * 
	 * @param itemId Id of the item to assign the permissions to.
	 * @param aclEntries A collection of ACL Entries that should be assigned to the item.
	 */
	@WebMethod
	void setPermissions(@WebParam(name = "itemId") Guid itemId, @WebParam(name = "aclEntry") AclEntryCollection aclEntries) throws LibraryServiceException;

	/**
	 * Clears the permissions of a folder, optionally along with all its descendants.
	 * 
	 * @param folderId The id of the folder to clear permissions for.
	 * @param includingDescendants whether the descendants of the folder are included.
	 */
	@WebMethod
	void clearPermissions(@WebParam(name = "itemId") Guid folderId, @WebParam(name = "includeDescendants") boolean includingDescendants) throws LibraryServiceException;
}
