package com.tortenex.ws.library;

import com.tortenex.logging.LogManager;
import com.tortenex.server.AbstractInitializable;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.GroupPrincipalImpl;
import com.tortenex.server.userdir.PrincipalConstants;
import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.StreamPumper;
import com.tortenex.server.util.StreamUtil;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.DataSourceManager;
import com.tortenex.server.util.sql.DatabaseType;
import com.tortenex.util.Robustness;
import com.tortenex.ws.attachment.Attachment;
import com.tortenex.ws.attachment.AttachmentManager;
import com.tortenex.ws.attachment.AttachmentOutputStream;
import com.tortenex.ws.library.acl.AccessControl;
import com.tortenex.ws.library.acl.AccessControlEntry;
import com.tortenex.ws.library.acl.Permission;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.Logger;

/**
 * Handles the bookmark functionality in the library tier.
 * 
 */
public class BookmarkManager extends AbstractInitializable {

	public static final String BOOKMARK_LABEL = "tortenex.bookmark";
	
	private static final String EMBEDDED_RESOURCE_LABEL = "tortenex.embeddedresource";
	private static final String ANALYTIC_ITEM_LABEL = "tortenex.analyticitem";

	private static final String ANALYTIC_ITEMS_FOLDER = "AnalyticItems";
	private static final String BOOKMARKS_FOLDER = "Bookmarks";
	private static final String EMBEDDED_RESOURCES_FOLDER = "EmbeddedResources";

	private static final String APPLICATION_NAME = "server.bookmark_service.all";
	
	
	private static final String[] FOLDERS = {
		ANALYTIC_ITEMS_FOLDER,
		BOOKMARKS_FOLDER,
		EMBEDDED_RESOURCES_FOLDER
	};
	
	private static final String CLASS = BookmarkManager.class.getName();

        private static final Logger LOGGER = LogManager.getLogger(CLASS);
	
	private static final boolean s_useNewBookmarkCheck = "new".equalsIgnoreCase(System.getProperty("com.tortenex.bookmark.check","new")); 
	
	private static final boolean s_useNewBookmarkClear = "new".equalsIgnoreCase(System.getProperty("com.tortenex.bookmark.clear","new")); 
	
	private final LibraryManager m_libraryManager;
	private final AttachmentManager m_attachmentManager;
	private final UserDirectoryImpl m_userDirectory;
	private final LibraryServiceUtil m_serviceUtil;

	private final DataSourceManager m_dataSourceManager;
	private DatabaseType m_databaseType;
	
	//volatile for lazy initialization
	private volatile AccessControl m_accessControlManager;

	private volatile StorageItemType m_folderItemType;
	private volatile StorageItemType m_bookmarkItemType;
	private volatile StorageItemType m_embeddedResourceItemType;
	private volatile StorageItemType m_analyticItemItemType;
		
    private volatile GroupPrincipalImpl m_libraryAdministrator;
    
    private volatile HashSet<StorageItemType> m_visibleTypes;
	
	private HashSet<String> m_bookmarkRelevantTypes;
	
	
	/**
	 * Standard constructor.
	 * 
	 * @param libraryManager The library manager.
	 * @param attachmentManager The attachment manager.
	 * @param userDirectory The user directory service.
	 * @param dataSourceManager The data source manager.
	 */
	public BookmarkManager(LibraryManager libraryManager, AttachmentManager attachmentManager, UserDirectoryImpl userDirectory, DataSourceManager dataSourceManager) {
		m_libraryManager = libraryManager;
		m_attachmentManager = attachmentManager;
		m_userDirectory = userDirectory;
		m_dataSourceManager = dataSourceManager;
		m_serviceUtil = new LibraryServiceUtil(userDirectory);
	}
	
	
	/**
	 * Checks for updates to the bookmarks in a certain analysis.
	 * 
	 * @param analysisId The ID of the <code>StorageItem</code> for which update to check for.
	 * @param lastCheck A date indicating the last time a check for updates were done.
	 * @param includeAll Whether to include all bookmarks, irrespective visibility and creator.
	 * @param caller The requesting user.
	 * 
	 * @return The result.
	 */
	public BookmarkUpdateCheckResult checkForUpdates(Guid analysisId, Date lastCheck, boolean includeAll, UserPrincipalImpl caller) throws StorageException {
		
		if(s_useNewBookmarkCheck){
			LOGGER.debug("checkForUpdates, new version is used");
			return checkForUpdatesNew(analysisId,lastCheck,includeAll,caller);
		} else {
			LOGGER.debug("checkForUpdates, old version is used");
			return checkForUpdatesOld(analysisId,lastCheck,includeAll,caller);	
		}
		
	}	
	
	
	private BookmarkUpdateCheckResult checkForUpdatesOld(Guid analysisId, Date lastCheck, boolean includeAll, UserPrincipalImpl caller) throws StorageException {
	
		Robustness.validateArgumentNotNull("analysisId", analysisId);	
		Robustness.validateArgumentNotNull("lastCheck", lastCheck);
		Robustness.validateArgumentNotNull("caller", caller);
		
		SearchParameters parameters = new SearchParameters();
		parameters.addType(m_folderItemType);
		parameters.setExpression("(TITLE::" + BOOKMARKS_FOLDER + " or TITLE::" + ANALYTIC_ITEMS_FOLDER  + " or TITLE::" + EMBEDDED_RESOURCES_FOLDER+ ") and PARENT_ID::" + analysisId);
		parameters.setIncludeHiddenItems(true);
		parameters.setMaximumNumberOfResults(0);
		
		try {
			// Since we're only doing database accesses and only reading, there is no need for running this code in a transaction.
			// However, since we currently build attachments, we need this in order to not leave temp data behind.
			m_libraryManager.beginTransaction();
			
			List<StorageItem> folders = m_libraryManager.search(parameters, EnumSet.of(Fields.DEFAULT), caller);
			
			// In this case, no 'Bookmarks' folder was found. Hence, no bookmarks should be copied back to the client.
			if(folders.size() == 0) {
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug("No '" + BOOKMARKS_FOLDER + "' folder found in the analysis with ID " + analysisId);
				}
				return new BookmarkUpdateCheckResult(lastCheck);
			}

					
			// Find the most recently modified between the folders found
			Date lastModificationDate = new Date(0);
			for(StorageItem folder : folders) {
				if(folder.getModified().after(lastModificationDate)) {
					lastModificationDate = folder.getModified();
				}
			}
	        
			// If the last modification was on or before the last check, no bookmarks should be copied back to the client.
			if(!lastModificationDate.after(lastCheck)) {
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug("No bookmark modifications in the analysis with ID " + analysisId + " since the last check. Last modification date is: " + lastModificationDate + " and the last check was on: " + lastCheck);
				}
				return new BookmarkUpdateCheckResult(lastModificationDate);
			}
			
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("There has been bookmark modifications in the analysis with ID " + analysisId + " since the last check. Last modification date is: " + lastModificationDate + " and the last check was on: " + lastCheck);
			}
	        
			
			StringBuilder searchExpression = new StringBuilder();
			
			// Add filter selecting parent folders
			searchExpression.append("(");
			for(StorageItem folder : folders) {
				searchExpression.append("PARENT_ID::").append(folder.getId()).append(" or ");
			}
			searchExpression.delete(searchExpression.length() - 4, searchExpression.length());
			searchExpression.append(")");
						
			parameters = new SearchParameters();
			parameters.addType(m_bookmarkItemType);
			parameters.addType(m_embeddedResourceItemType);
			parameters.addType(m_analyticItemItemType);
			parameters.setIncludeHiddenItems(true);
			parameters.setMaximumNumberOfResults(0);
			if(includeAll) {
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug("Retrieving all bookmarks, irrespective of visibility, for the analysis with ID " + analysisId);
				}
				
				// A last check within the first day after the epoch retrieves everything
				if (lastCheck.getTime() <= 24*60*60*1000) {
				    LOGGER.debug("Retrieving all bookmarks");
				} else {
				    searchExpression.append(String.format(" AND (ITEM_TYPE::bookmark OR (REQUIRED_BY(ITEM_TYPE::bookmark AND MODIFIED::>\"%1$tY-%1$tm-%1$tdT%1$tH:%1$tM:%1$tS%1$tZ\") AND MODIFIED::>\"%1$tY-%1$tm-%1$tdT%1$tH:%1$tM:%1$tS%1$tZ\"))", lastCheck));
                }
            } else {
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug("Retrieving only the visible bookmarks for the analysis with ID " + analysisId);
				}
				StorageItem analysis = m_libraryManager.loadItem(analysisId, EnumSet.of(Fields.DEFAULT,Fields.PROPERTIES), caller);
				searchExpression.append(String.format(" AND ((ITEM_TYPE::bookmark AND (Visibility::Public OR CREATED_BY::\"%1$s\"%3$s)) OR (REQUIRED_BY(ITEM_TYPE::bookmark AND (Visibility::Public OR CREATED_BY::\"%1$s\"%3$s) AND MODIFIED::>\"%2$tY-%2$tm-%2$tdT%2$tH:%2$tM:%2$tS%2$tZ\") AND MODIFIED::>\"%2$tY-%2$tm-%2$tdT%2$tH:%2$tM:%2$tS%2$tZ\"))", caller.getName(), lastCheck, getActionLinkClause(analysis)));
			}	
			
			parameters.setExpression(searchExpression.toString());
						
			// NOTE: This is done as an admin because we need permission of the bookmarks required items to be able to add the required items to the bookmarks (dynamic dependencies)
			List<StorageItem> items = m_libraryManager.search(parameters, EnumSet.of(Fields.DEFAULT, Fields.PROPERTIES, Fields.DEPENDENDENCIES), m_libraryAdministrator);
			
			List<StorageItem> newOrModified  = new ArrayList<StorageItem>();
			
			// Filter out old items in case they where picked up as required items of new items
			for(StorageItem item : items) {
				if(item.getModified().after(lastCheck)) {
					newOrModified.add(item);
				}
			}
			
			
			Guid attachmentId = null;
			
			if(newOrModified.size() > 0) {
				
				// TODO: Should this attachment have something 'upparented' as parent or be a truly root level attachment?
				Attachment attachment = loadContents(newOrModified, m_libraryAdministrator);
				attachment.setOwner(caller);
				attachment.setDownloadable(true);
				
				attachmentId = attachment.getId();
				
			}
			
			return new BookmarkUpdateCheckResult(lastModificationDate, m_serviceUtil.toLibraryItems(items), attachmentId);
			
		} finally {
			m_libraryManager.rollbackTransaction();
		}
		
	}
	
	/**
	 * Delete all bookmarks in an analysis.
	 * 
	 * @param analysisId The analysis
	 * @param caller The requesting user.
	 */
	public void clearBookmarks(Guid analysisId, UserPrincipalImpl caller) throws StorageException {
		if(s_useNewBookmarkClear) {
			LOGGER.debug("clearBookmarks, new version is used");
			clearBookmarksNew(analysisId,caller);
		} else {
			LOGGER.debug("clearBookmarks, old version is used");
			clearBookmarksOld(analysisId,caller);			
		}
	}
	
	private void clearBookmarksOld(Guid analysisId, UserPrincipalImpl caller) throws StorageException {
		Robustness.validateArgumentNotNull("analysisId", analysisId);
		Robustness.validateArgumentNotNull("caller", caller);
		
		SearchParameters parameters = new SearchParameters();
		parameters.addLocation(analysisId);
		parameters.addType(m_bookmarkItemType);
		parameters.addType(m_embeddedResourceItemType);
		parameters.addType(m_analyticItemItemType);
		parameters.setExpression("ITEM_TYPE::bookmark OR (REQUIRED_BY(ITEM_TYPE::bookmark))");
		parameters.setIncludeHiddenItems(true);
		parameters.setMaximumNumberOfResults(0);
		
		try {
			
			m_libraryManager.beginTransaction();
			
			// Get plain stubs, doesn't matter if we remove all bookmarks or if bookmark manager does it employing the
			// proper permissions
			List<StorageItem> items = m_libraryManager.search(parameters, EnumSet.of(Fields.DEFAULT), m_libraryAdministrator);
			
			if(items.size() > 0) {
				List<Guid> ids = new ArrayList<Guid>(items.size());		
				for(StorageItem item : items) {
					ids.add(item.getId());
				}
								
				// TODO: In this case we should anyway check the user is actually allowed to delete the bookmarks...
				// TODO: Check return value
				m_libraryManager.deleteItems(ids, caller);
								
				// Save the changes persistently (because we've used a transaction)
				m_libraryManager.commitTransaction();
				
			}

		} 
		finally {
			
			m_libraryManager.rollbackTransaction();
			
		}
	}
	
	
	/**
	 * @param analysisId
	 * @param caller
	 * @throws StorageException
	 */
	private void clearBookmarksNew(Guid analysisId, UserPrincipalImpl caller) throws StorageException {
		
		Robustness.validateArgumentNotNull("analysisId", analysisId);
		Robustness.validateArgumentNotNull("caller", caller);
		
		List<StorageItem> folders = checkFolderDate(analysisId, caller);
			
		// In this case, no 'Bookmarks' folder was found. Hence, there is nothing to clear.
		if(folders.size() == 0) {
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("No '" + BOOKMARKS_FOLDER + "' folder found in the analysis with ID when clearing it " + analysisId);
			}
			return;
		}
		Guid bookmarkFolderGuid = null;
		for (StorageItem item : folders) {
			if (BOOKMARKS_FOLDER.equalsIgnoreCase(item.getTitle())) {
				bookmarkFolderGuid = item.getId();
			}
		}
		
		if ((bookmarkFolderGuid != null) && (folders.size() >= 2)) {
			if (!m_accessControlManager.isLibraryAdministrator(caller)) {
				AccessControlEntry ace = m_accessControlManager.getEffectivePermissions(analysisId, caller);
				if (!ace.containsPermission(Permission.WRITE)) {
					throw new StorageException(StorageException.Fault.INSUFFICIENT_ACCESS);
				}
			}
			PreparedStatement pst = null;
			Connection con = null;
			try {			
				con = m_dataSourceManager.getDataSource().getConnection(); 
				pst = con.prepareStatement(" delete "
						+ "  from LIB_ITEMS where "
						+ " ((PARENT_ID = ?) or (PARENT_ID = ?)) "
						+ " and ITEM_TYPE in (?, ?, ?) ");
				pst.setString(1, folders.get(0).getId().toString());
				pst.setString(2, folders.get(1).getId().toString());
				pst.setString(3, m_bookmarkItemType.getId().toString());
				pst.setString(4, m_analyticItemItemType.getId().toString());
				pst.setString(5, m_embeddedResourceItemType.getId().toString());
				pst.execute();	
				con.commit();
			} catch (SQLException e) {
				throw new StorageException(StorageException.Fault.DATABASE_ERROR, e, new Object[] { "Cannot clear boookmarks" });
			} finally {
				ConnectionUtil.close(con, pst, null);
			}
		} else {
			LOGGER.debug("The folder structure for the analysis: " + analysisId + " lacks a bookmark folder or has wrong structure, clear bookmarks  failed");
		}
	
	}

	
	/**
	 * Returns an analysis with all relevant bookmarks added.
	 * 
	 * @param analysisId The ID of the analysis <code>StorageItem</code> to return.
	 * @param caller The requesting user.
	 */
	public Attachment loadAnalysis(Guid analysisId, TortenexPrincipalImpl caller) throws StorageException {
		if(s_useNewBookmarkCheck) {
			LOGGER.debug("loadAnalysis, new version is used");
			return loadAnalysisNew(analysisId, caller);
		} else {
			LOGGER.debug("loadAnalysis, old version is used");
			return loadAnalysisOld(analysisId, caller);
			
		}
	}

	private Attachment loadAnalysisOld(Guid analysisId, TortenexPrincipalImpl caller) throws StorageException {
		Robustness.validateArgumentNotNull("analysisId", analysisId);
		Robustness.validateArgumentNotNull("caller", caller);
		
		StorageItem item = m_libraryManager.loadItem(analysisId, EnumSet.of(Fields.DEFAULT,Fields.PROPERTIES), caller);
		if(!item.getItemType().isAnalysis()) {
			throw new StorageException(StorageException.Fault.ILLEGAL_ARGUMENT, "Only analysis items can be loaded using this method.");
		}
		
        Attachment content = m_libraryManager.loadContent(analysisId, caller);
		
		// loadAnalysis outside a transaction.
		// TODO: Should there be some more validation of user permissions etc in here or can we trust the rest of the library manager?
		
		SearchParameters parameters = new SearchParameters();        
		parameters.setExpression(String.format("(ITEM_TYPE::bookmark AND (Visibility::Public OR CREATED_BY::\"%1$s\"%2$s)) OR (REQUIRED_BY(ITEM_TYPE::bookmark AND (Visibility::Public OR CREATED_BY::\"%1$s\"%2$s)))", caller.getName(), getActionLinkClause(item)));
		parameters.addLocation(item.getId());
		parameters.addType(m_bookmarkItemType);
		parameters.addType(m_embeddedResourceItemType);
		parameters.addType(m_analyticItemItemType);
		parameters.setIncludeHiddenItems(true);
		parameters.setMaximumNumberOfResults(0);
		
		List<StorageItem> bookmarks = m_libraryManager.search(parameters, EnumSet.of(Fields.DEFAULT, Fields.PROPERTIES, Fields.CONTENT), caller);
		
		if(bookmarks.isEmpty()) {
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("No bookmarks found, returning the analysis untouched.");
			}
			return content;
		}
		
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Bookmarks found, adding them to the analysis.");
		}
		
		return addToAnalysis(m_attachmentManager, content, bookmarks);
		

	}
	
	
	/**
	 * Loads the contents of a set of items and zips them all into a single <code>Attachment</code>.
	 * 
	 * @param items The items of find the content of.
	 * @return An attachment with the zipped content.
	 */
	private Attachment loadContents(List<StorageItem> items, TortenexPrincipalImpl caller) throws StorageException {
		
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Loading the contents of " + items.size() + " new and modified bookmarks and required items.");
		}
		
		Map<StorageItem, Attachment> contents = m_libraryManager.loadContents(items, caller);

		for(Attachment attachment : contents.values()) {
			m_attachmentManager.lock(attachment);
		}
		
		ZipOutputStream zos = null;
		AttachmentOutputStream aos = null;
		try {

			aos = m_attachmentManager.createOutputStream();
			zos = new ZipOutputStream(aos);
			
			for(Map.Entry<StorageItem, Attachment> entry : contents.entrySet()) {
				
				ZipEntry zipEntry = new ZipEntry(entry.getKey().getId().toString());
				zos.putNextEntry(zipEntry);
				
				StreamPumper.pump(entry.getValue().getInputStream(), zos);
				
			}
			
			zos.close();
			
			Attachment zipAttachment = aos.toAttachment();
			
			return zipAttachment;
			
		} catch(IOException ex) {
			throw new StorageException(StorageException.Fault.IO_ERROR, ex, "Unable to create content zip.");
		}
		finally {
			StreamUtil.close(aos);
			StreamUtil.close(zos);
			for(Attachment attachment : contents.values()) {
				m_attachmentManager.unlock(attachment);
				if( ! m_attachmentManager.destroyAttachment(attachment) ) {
					LOGGER.warn("Unable to destroy attachment.");
				}
			}
		}
		
	}
	
	
	/**
	 * Load items, metadata and contents zip attachment.
	 * 
	 * @param ids The items to load.
	 * @param caller The requesting user.
	 * 
	 * @return The result.
	 */
	public BookmarkLoadItemsResult loadItems(Guid analysisId, List<Guid> ids, boolean includeRequiredItems, TortenexPrincipalImpl caller) throws StorageException {
		
		Robustness.validateArgumentNotNull("analysisId", analysisId);
		Robustness.validateArgumentNotNull("ids", ids);
		Robustness.validateArgumentNotNull("caller", caller);

        // NOTE: We use metadata requisite since we need the template required item metadata.
		List<StorageItem> items = m_libraryManager.loadItems(ids, EnumSet.of(Fields.DEFAULT, Fields.PROPERTIES, Fields.DEPENDENDENCIES), caller);

		if (includeRequiredItems) {
		    List<StorageItemType> types = new ArrayList<StorageItemType>();
            types.add(m_bookmarkItemType);
            types.add(m_embeddedResourceItemType);
            types.add(m_analyticItemItemType);

            for (Guid id : ids) {
                List<StorageItem> requiredItems = m_libraryManager.loadRequiredItems(id, types, EnumSet.of(Fields.DEFAULT, Fields.PROPERTIES, Fields.DEPENDENDENCIES), caller);
                items.addAll(requiredItems);
            }
		}
		
		Guid attachmentId = null;
		
		if(items.size() > 0) {
			
			// TODO: Should this attachment have something 'upparented' as parent or be a truly root level attachment?
			Attachment attachment = loadContents(items, m_libraryAdministrator);
			attachment.setOwner(caller);
			attachment.setDownloadable(true);
			
			attachmentId = attachment.getId();
			
		}
		
		return new BookmarkLoadItemsResult(m_serviceUtil.toLibraryItems(items), attachmentId);
		
	}

	
	/**
	 * Adds new bookmarks, updates existing bookmarks and removes deleted bookmarks.
	 * 
	 * @param analysisId The analysis containing bookmarks to delete.
	 * @param newItems New items to add to analysis.
	 * @param updatedItems Existing bookmarks updates.
	 * @param removedItems Bookmarks to remove from the analysis.
	 * @param contentZip Zip containing all binary content of the new and updated objects (both bookmarks and required items).
	 * @param caller The requesting user.
	 * @param userFollowsItem If set to true, new items are saved as the user who created them, when that user can be found; otherwise as the caller.
	 *
	 * @return True if operation was successful, false otherwise.
	 */
	public boolean update(Guid analysisId, List<StorageItem> newItems, List<StorageItem> updatedItems, List<Guid> removedItems, Attachment contentZip, UserPrincipalImpl caller, boolean userFollowsItem) throws StorageException {
		
		Robustness.validateArgumentNotNull("analysisId", analysisId);
		Robustness.validateArgumentNotNull("newItems", newItems);
		Robustness.validateArgumentNotNull("updatedItems", updatedItems);
		Robustness.validateArgumentNotNull("removedItems", removedItems);
		Robustness.validateArgumentNotNull("contentZip", contentZip);
		Robustness.validateArgumentNotNull("caller", caller);

        try {
			
			m_libraryManager.beginTransaction();
			
			StorageItem analysisItem = m_libraryManager.loadItem(analysisId, EnumSet.of(Fields.DEFAULT, Fields.PROPERTIES), caller);
			if (!analysisItem.getItemType().isAnalysis())
				throw new StorageException(StorageException.Fault.ILLEGAL_ARGUMENT, "Can only add bookmarks to an analysis.");

			List<StorageItem> existingItems = filterOutExisting(newItems, analysisId);
			updatedItems.addAll(existingItems);
			
			// List of items that should be removed. This list is used for security checks.
			List<StorageItem> deletedItems = m_libraryManager.loadItems(removedItems, EnumSet.of(Fields.DEFAULT, Fields.PROPERTIES), m_libraryAdministrator);
			
			// Verify item types of all items that should be added. This has to be done to avoid users adding bookmarks to an analysis but then deleting them later on using a user specific ACLs for bookmarks that do not exist.
			verifyItemTypes(newItems);
			verifyItemTypes(updatedItems);
			verifyItemTypes(deletedItems);
			
			verifyPermissions(analysisItem, caller, newItems, updatedItems, deletedItems);
			
			Map<String, StorageItem> folders = new HashMap<String, StorageItem>();
			for(StorageItem folder : m_libraryManager.listChildren(analysisId, Arrays.asList(m_folderItemType), EnumSet.of(Fields.DEFAULT), m_libraryAdministrator, true)) {
				folders.put(folder.getTitle(), folder);
			}
			
			// Create any missing system folders (and keep track of created folders since we want them added in one operation to save time)
			List<StorageItem> foldersToCreate = new ArrayList<StorageItem>();
			for(String folder : FOLDERS) {
				if(!folders.containsKey(folder)) {
				
					if(LOGGER.isDebugEnabled())
						LOGGER.debug("Folder '" + folder + "' will be created.");
					
					StorageItem folderItem = new StorageItem(new Guid(), folder, m_folderItemType, analysisId);
                    folderItem.setHidden(true);
					foldersToCreate.add(folderItem);
					folders.put(folder, folderItem);
				}
			}
			
			sortIntoFolders(newItems, folders);
			sortIntoFolders(updatedItems, folders);
			
			// Unzip contents into a readable format
			HashMap<Guid, Attachment> contents = unzip(m_attachmentManager, contentZip);
			
			// Do the add, update and delete operations:
            if(removedItems.size() > 0) {
                // NOTE: Do not validate required items since required item metadata is not set client side.
                // TODO: This operation may fail. We're not checking this.
                m_libraryManager.deleteItems(removedItems, false, caller, false);
			}
			
			for(StorageItem folder : foldersToCreate) {
				// TODO: This operation may also fail. We're not checking this.
				// NOTE: Do not validate required items since required item metadata is not set client side.
                // At this point, no folder has required items. However, this could be added.
				m_libraryManager.saveItem(folder, EnumSet.of(Requisite.NONE), EnumSet.of(Fields.DEFAULT), true, caller, false, false);
			}
			
			// Sort list in topological order (required items must be added first)
			List<StorageItem> items = Sorter.sort(newItems);
			for(StorageItem item : items) {
				
				// Assigns the new items the file content
				item.setHidden(true);
				item.setContent(contents.get(item.getId()));
					
				// Save
                UserPrincipalImpl effectiveUser = caller;
                if (userFollowsItem) {
                    // Save the item as its creator rather than as the caller
                    Guid createdBy = item.getCreatedBy();
                    if (createdBy != null) {
                        try {
                        UserPrincipalImpl userPrincipalFromItem = m_userDirectory.getUserPrincipal(createdBy);
                           effectiveUser = userPrincipalFromItem == null?effectiveUser:userPrincipalFromItem;
                        } catch(DirectoryException e) {
                            LOGGER.debug("Failed to lookup of user when putting updating bookmarks, using default user instead", e);
                        }
                    }
                }
				StorageItem result = m_libraryManager.saveItem(item, EnumSet.of(Requisite.REQUIRED_ITEMS), EnumSet.of(Fields.DEFAULT), true, effectiveUser, false, false);
				
				if(result == null) {
					LOGGER.debug("Unable to add item because of missing required items.");
					return false;
				}
				
			}				
			
			for(StorageItem updatedItem : updatedItems) {
				// Assigns the updated items the file content
				updatedItem.setHidden(true);
				updatedItem.setContent(contents.get(updatedItem.getId()));					
				try {
					StorageItem result = m_libraryManager.saveItem(updatedItem, 
							EnumSet.of(Requisite.REQUIRED_ITEMS),
							EnumSet.of(Fields.DEFAULT), false, caller, false, false);
					
					if(result == null) {
						LOGGER.debug("Unable to update item because of missing required items.");
						return false;
					}
				} catch (StorageException ex) {
					if (ex.getFault() == StorageException.Fault.ITEM_DOES_NOT_EXIST) {
						LOGGER.debug("Failed to update bookmark or embedded resource since it no longer exists", ex);
					} else {
						LOGGER.debug("Rethrowing exception caught during updating of bookmarks");
						throw ex;
					}
				}
			}		

			// Save the changes persistently (because we've used a transaction)
			m_libraryManager.commitTransaction();
			
			return true;
		} 
		finally {
			
			m_libraryManager.rollbackTransaction();
			
		}
	}
	
	
	/**
	 * Sorts the new items in the following folders based on their item type (category).
	 * 
	 * @param itemsToSort The items to sort for the specified folders.
	 * @param folders The folders to sort the items into.
	 */
	private void sortIntoFolders(List<StorageItem> itemsToSort, Map<String, StorageItem> folders) throws StorageException {
		for(StorageItem item : itemsToSort) {
			
			String prefixedLabel = item.getItemType().getPrefixedLabel();
			
			if(prefixedLabel.equals(ANALYTIC_ITEM_LABEL)){
				// Fill in 'AnalyticItems' folder id.
				item.setParentId(folders.get(ANALYTIC_ITEMS_FOLDER).getId());
			} else if(prefixedLabel.equals(BookmarkManager.BOOKMARK_LABEL)){
				// Fill in 'Bookmarks' folder id.
				item.setParentId(folders.get(BOOKMARKS_FOLDER).getId());
			} else if(prefixedLabel.equals(EMBEDDED_RESOURCE_LABEL)){
				// Fill in 'EmbeddedResources' folder id.
				item.setParentId(folders.get(EMBEDDED_RESOURCES_FOLDER).getId());
			} else {
				throw new StorageException(StorageException.Fault.INTERNAL_ERROR, "Unexpected item type: " + prefixedLabel);
			}
		}
	}
	
	
	
	/**
	 * Construct a set of OR clauses for the search expression that matches any of the bookmarks used by action links.
	 * @param analysis an analysis instance.
	 * @return A string containing a set of OR clauses that identify any guids we expect to find.
	 */
	private static String getActionLinkClause(StorageItem analysis) {
	    Set<String> bookmarksUsedByActionLinks = analysis.getProperties().getValues("BookmarksUsedByActionLinks");
	    if (bookmarksUsedByActionLinks == null) {
	      return "";
	    }
        StringBuilder sb = new StringBuilder(bookmarksUsedByActionLinks.size() * 44);
	    for (String id : bookmarksUsedByActionLinks) {
           sb.append(" OR ID::").append(id);
	    }
	    
        return sb.toString();
	}

	
	
	/**
	 * Unzips an .zip file into separate files.
	 * Note that it is the caller's responsibility to destroy the returned attachments after they are used.
	 * 
	 * @param contentZip The zipped content.
	 * 
	 * @return A map containing the mapping from item Guid to an attachment with the file data.
	 */
	private static HashMap<Guid, Attachment> unzip(AttachmentManager attachmentManager, Attachment contentZip) throws StorageException {

		HashMap<Guid,Attachment> contents = new HashMap<Guid, Attachment>();
		
		ZipInputStream contentZipStream = null;
		AttachmentOutputStream aos = null;
		try {
			contentZipStream = new ZipInputStream(contentZip.getInputStream());
			
			ZipEntry zipEntry = null;
			
			while((zipEntry = contentZipStream.getNextEntry()) != null) {
				
				aos = attachmentManager.createOutputStream();
				aos.readAll(contentZipStream);
				Attachment itemAttachment = aos.toAttachment();
				aos = null;
				
				// As soon as the attachment goes out of scope, it can be destroyed.
				attachmentManager.destroyAfterRead(itemAttachment);
				
				// Add the unzipped content to the map of item Guids and attachments.
				// NOTE: We identify items by the Guid in the zip entries.
				contents.put(new Guid(zipEntry.getName()), itemAttachment);
				
				// Close the entry stream
				contentZipStream.closeEntry();
			}
			
		} catch(IOException ex) {
			throw new StorageException(StorageException.Fault.IO_ERROR, ex, "Unable to read content zip.");
		} finally {
			StreamUtil.close(aos);
			StreamUtil.close(contentZipStream);
		}
		
		return contents;
	}
	
	
	/**
	 * Checks if a user has the permissions to update the bookmarks attached to an analysis as expressed
	 * in the access control properties on that analysis.
	 * 
	 * @param analysis The analysis that should be checked.
	 * @param newItems New items to add to analysis.
	 * @param updatedItems Existing bookmarks updates.
	 * @param deletedItems Items to remove from the analysis.
	 * 
	 * @throws StorageException If insufficient access is detected.
	 */
	private void verifyPermissions(StorageItem analysis, UserPrincipalImpl caller, List<StorageItem> newItems, List<StorageItem> updatedItems, List<StorageItem> deletedItems) throws StorageException {
		
		if(m_accessControlManager.isLibraryAdministrator(caller)) {
			return;
		}
		
		String publicBookmarkCreation = analysis.getProperties().getValue("tortenex.PublicBookmarkCreation");
		String privateBookmarkCreation = analysis.getProperties().getValue("tortenex.PrivateBookmarkCreation");
		String analysisCommentProperty = analysis.getProperties().getValue("tortenex.Comments"); 
			
		// If any of the properties are missing (e.g. the analysis is an old file without the access control flags set), no bookmarks must be accepted.
		if (publicBookmarkCreation != null && privateBookmarkCreation != null) {
			
			// If bookmark functionality is completely disabled, no bookmarks must be accepted.
			if("Disabled".equals(publicBookmarkCreation) && "Disabled".equals(privateBookmarkCreation) && "Disabled".equals(analysisCommentProperty)) {
				LOGGER.debug("Attempt to update the bookmarks of an analysis where this feature is completely disabled.");
				throw new StorageException(StorageException.Fault.INSUFFICIENT_ACCESS);	
			}
			
			AccessControlEntry ace = m_accessControlManager.getEffectivePermissions(analysis.getId(), caller);
		
			// Check permissions for new, updated and deleted items.
			List<StorageItem> items = new ArrayList<StorageItem>();
			items.addAll(newItems);
			items.addAll(updatedItems);
			items.addAll(deletedItems);
			
			for(StorageItem item : items) {
						
				// Analytic items and embedded resources are not checked here
				if (item.getItemType().equals(m_analyticItemItemType) || item.getItemType().equals(m_embeddedResourceItemType)) {
					continue;	
				}
				
				if ("true".equalsIgnoreCase(item.getProperties().getValue("tortenex.IsComment"))) {
					if ("RequiresReadAccess".equals(analysisCommentProperty) && ace.containsPermission(Permission.READ)) {
						continue;
					} else {
						throw new StorageException(StorageException.Fault.INSUFFICIENT_ACCESS);
					}
				} 
				
				
				// Fetch the visibility property from the item
				String visibility = item.getProperties().getValue("Visibility");

								
				// Find the requirements on the current user based on visibility and access control flags.
				String constraint = null;
				if("Public".equals(visibility)) {
					constraint = publicBookmarkCreation;
				} else if("Private".equals(visibility)){
					constraint = privateBookmarkCreation;
				} else {
					throw new StorageException(StorageException.Fault.INTERNAL_ERROR, "Missing or unkown visibility modifier: " + visibility);
				}
				
				if("Disabled".equals(constraint)) {
					throw new StorageException(StorageException.Fault.INSUFFICIENT_ACCESS);
				} else if("RequiresReadAndWriteAccess".equals(constraint)) {
					if(ace.containsPermission(Permission.READ) && ace.containsPermission(Permission.WRITE)) {
						continue;
					} else {
						throw new StorageException(StorageException.Fault.INSUFFICIENT_ACCESS);
					}
				} else if("RequiresReadAccess".equals(constraint)) {
					if(!ace.containsPermission(Permission.READ)) {
						throw new StorageException(StorageException.Fault.INSUFFICIENT_ACCESS);
					}
				}
			}

		} else {
			// No flags set, assume the analysis is old style and has not been certified for bookmark functionality (since it's impossible to evaluate permissions without flags set). 
			LOGGER.debug("Attempt to update the bookmarks of an old analysis with no access modifiers set.");
			throw new StorageException(StorageException.Fault.INSUFFICIENT_ACCESS);
		}
	}
	

	/**
	 * Add a set of bookmarks to an existing analysis.
	 * 
	 * @param analysis The analysis to modifiy.
	 * @param items The bookmarks and related items to add to the analysis.
	 * @return The modified analysis.
	 */
	private static Attachment addToAnalysis(AttachmentManager attachmentManager, Attachment analysis, List<StorageItem> items) throws StorageException {

		ZipInputStream zis = null;
		ZipOutputStream zos = null;
		AttachmentOutputStream aos = null;
		
		try {
			
			attachmentManager.lock(analysis);
		    
			zis = new ZipInputStream(analysis.getInputStream());
			aos = attachmentManager.createOutputStream();
			zos = new ZipOutputStream(aos);

			// Copy the existing items
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				zos.putNextEntry(entry);
				if (!entry.isDirectory()) {
					byte[] buf = new byte[4096];
					int len = 0;
					while ((len = zis.read(buf)) != -1) {
						zos.write(buf, 0, len);
					}
				}
				zos.closeEntry();
			}

			// Add new items
			for(StorageItem item : items) {
				
				String prefixedLabel = item.getItemType().getPrefixedLabel();
				
				if(prefixedLabel.equals(ANALYTIC_ITEM_LABEL)){
					entry = new ZipEntry(ANALYTIC_ITEMS_FOLDER + "/" + item.getTitle());
				} else if(prefixedLabel.equals(BOOKMARK_LABEL)){
					entry = new ZipEntry(BOOKMARKS_FOLDER + "/" + item.getId().toString() + ".xml");
				} else if(prefixedLabel.equals(EMBEDDED_RESOURCE_LABEL)){
					entry = new ZipEntry(EMBEDDED_RESOURCES_FOLDER + "/" + item.getProperties().getValue("HashValue") + ".zip");
				} else {
					throw new StorageException(StorageException.Fault.INTERNAL_ERROR, "Unexpected item type: '" + prefixedLabel + "'.");
				}
				
				// Set the modification date
				entry.setTime(item.getModified().getTime());
				
				// Add the data (if any) to the entry.
				zos.putNextEntry(entry);
				
				Attachment itemContent = item.getContent();
				if(itemContent != null) {
					StreamPumper.pump(itemContent.getInputStream(), zos);
				}
				
				zos.closeEntry();
				
			}
			
			zos.close();
			Attachment zipAttachment = aos.toAttachment();
			
			return zipAttachment;
			
		} catch (IOException e) {
			throw new StorageException(StorageException.Fault.IO_ERROR, e);
		} finally {
			
			attachmentManager.unlock(analysis);
			
			StreamUtil.close(zis);
			StreamUtil.close(aos);
			StreamUtil.close(zos);
			
		}
	}
	
	
	/**
	 * Verify that all item types of a certain list of items are available.
	 * 
	 * @param items The items to perform the check on.
	 */
	private void verifyItemTypes(List<StorageItem> items) throws StorageException {
		for(StorageItem item : items) {
			if (!m_visibleTypes.contains(item.getItemType())) {
				throw new StorageException(StorageException.Fault.ILLEGAL_TYPE, item.getItemType().getLabel());
			}
		}
	}
	
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tortenex.server.AbstractInitializable#initImpl()
	 */
	@Override
	protected void initImpl() throws ServerInitializationException {

		m_accessControlManager = m_libraryManager.getAccessControl();
		 
		m_libraryAdministrator = PrincipalConstants.getLibraryAdministratorGroup();
		
		try {
			m_folderItemType = m_libraryManager.loadType("tortenex.folder");
			m_analyticItemItemType = m_libraryManager.loadType(ANALYTIC_ITEM_LABEL);
			m_bookmarkItemType = m_libraryManager.loadType(BookmarkManager.BOOKMARK_LABEL);
			m_embeddedResourceItemType = m_libraryManager.loadType(EMBEDDED_RESOURCE_LABEL);
			
		    m_bookmarkRelevantTypes = new HashSet<String>();
		    m_bookmarkRelevantTypes.add(m_analyticItemItemType.getId().toString());
		    m_bookmarkRelevantTypes.add(m_bookmarkItemType.getId().toString());
		    m_bookmarkRelevantTypes.add(m_embeddedResourceItemType.getId().toString());
			
	        m_visibleTypes = new HashSet<StorageItemType>(m_libraryManager.listVisibleTypes(APPLICATION_NAME));
			
			 String driverClass = m_dataSourceManager.getDataSource().getDriverClass();
			 
			 m_databaseType = DatabaseType.createFromDriverClass(driverClass);
			 
			 LOGGER.debug("Setting database type to: " + m_databaseType);
			 
		} catch(StorageException ex) {
			throw new ServerInitializationException("Unable initialize the BookmarkManager.", ex);
		}
	}
	
	/**
	 * Filter out items that already exist in the analysis.
	 * 
	 * @param newItems The items to filter out from. Existing items are removed from this list.
	 * @return The items that already exist in the analysis.
	 */
	private List<StorageItem> filterOutExisting(List<StorageItem> newItems, Guid analysisId) throws StorageException {

		SearchParameters parameters = new SearchParameters();
		parameters.addLocation(analysisId);
		parameters.addType(m_bookmarkItemType);
		parameters.addType(m_embeddedResourceItemType);
		parameters.addType(m_analyticItemItemType);
		parameters.setIncludeHiddenItems(true);
		parameters.setMaximumNumberOfResults(0);
		
		// No reason to fetch any fields except ID's. The fetching of a minimal set of items is done on the basis of TITLE.
		// Do this as admin since it is undetermined who create the bookmarks and we only use the info to determine if it already exists.
		List<StorageItem> loadedItems = m_libraryManager.search(parameters, EnumSet.of(Fields.DEFAULT), m_libraryAdministrator);
		
		List<StorageItem> existingItems = new ArrayList<StorageItem>();
		
		if(!loadedItems.isEmpty()) {
		
			LOGGER.trace("Found " + loadedItems.size() + " existing bookmarks and embedded resources");
				
			// NOTE: We assume titles are always unique for embedded resources and bookmarks.
			Set<String> existingItemTitles = new HashSet<String>();
			for(StorageItem loadedItem : loadedItems){
				existingItemTitles.add(loadedItem.getTitle());
			}
		
			Iterator<StorageItem> it = newItems.iterator();
			while(it.hasNext()) {
				StorageItem item = it.next();
				
				if(existingItemTitles.contains(item.getTitle())) {
					// Remove existing items from the list of new items.
					LOGGER.debug("Filtering out existing item: " + item.getTitle());
					it.remove();
					existingItems.add(item);
				}
			}
			
		}
		return existingItems;
	}
	
	/**
	 * Sorts a list of <code>StorageItem</code> in the topological order, based on the required items.  
	 */
	private static final class Sorter {
				
		/**
		 * Map from item to it's outgoing edges (only recognized edges in form of new items, dependencies on items outside the new items passed to the sort are not considered). 
		 */
		private final HashMap<StorageItem, HashSet<StorageItem>> outgoingEdges = new HashMap<StorageItem, HashSet<StorageItem>>();
		
		/**
		 * The items that has been seen so far.
		 */
		private final HashSet<StorageItem> visitedItems = new HashSet<StorageItem>();
		
		/**
		 * The items ordered in the topological order.
		 */
		private final List<StorageItem> sortedList = new ArrayList<StorageItem>();
		
		/**
		 * Sort the given list of items in topological order.
		 * 
		 * @param newItems The items to sort.
		 * 
		 * @return A list of the items in topological order.
		 */
		public static List<StorageItem> sort(Collection<StorageItem> newItems) {
			// Create one sorter object for each sort op
			Sorter sorter = new Sorter();
			return sorter.doSort(newItems);
		}
		
		/**
		 * Sort the given list of items in topological order.
		 * 
		 * @param newItems The items to sort.
		 * 
		 * @return A list of the items in topological order.
		 */
		private List<StorageItem> doSort(Collection<StorageItem> newItems) {
			
			// Items no other new item requires
			HashSet<StorageItem> noIncomingEdges = new HashSet<StorageItem>();
			
			// Fill the source-node set and the id map
			HashMap<Guid, StorageItem> newItemsMap = new HashMap<Guid, StorageItem>();
			for(StorageItem item : newItems) {
				noIncomingEdges.add(item);
				newItemsMap.put(item.getId(), item);
			}
			
			// Find edges
			for(StorageItem item : newItems) {
				HashSet<StorageItem> requiredItems = new HashSet<StorageItem>();
				if(item.isSet(Fields.DEPENDENDENCIES)) {
					for(RequiredItem requiredItem : item.getRequiredItems()) {
						if(newItemsMap.containsKey(requiredItem.getItem())) {
							StorageItem i = newItemsMap.get(requiredItem.getItem());
							requiredItems.add(i);
							noIncomingEdges.remove(i);
						}	
					}
				}
				outgoingEdges.put(item, requiredItems);
			}
			
			// Depth-first traversal from the source nodes, adding required items before the items requiring them
			for(StorageItem n : noIncomingEdges) {
				visit(n);
			}
			
			return sortedList;
		}
		
		/**
		 * Mount a visit of a node.
		 * 
		 * @param n The node to visit.
		 */
		private void visit(StorageItem n) {
			if(!visitedItems.contains(n)) {
				visitedItems.add(n);
				for(StorageItem m : outgoingEdges.get(n)) {
					visit(m);
				}
				sortedList.add(n);
			}
		}		
	}
	
	
	protected static final ThreadLocal<Calendar> t_cal = new ThreadLocal<Calendar>() {
        @Override
        protected synchronized Calendar initialValue() {
            return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        }
    };
	
	private BookmarkUpdateCheckResult checkForUpdatesNew(Guid analysisId, Date lastCheck, boolean includeAll, UserPrincipalImpl caller) throws StorageException {
        Robustness.validateArgumentNotNull("analysisId", analysisId);  
        Robustness.validateArgumentNotNull("lastCheck", lastCheck);
        Robustness.validateArgumentNotNull("caller", caller);

        List<StorageItem> folders = checkFolderDate(analysisId,caller);
        // In this case, no 'Bookmarks' folder was found. Hence, no bookmarks should be copied back to the client.
        if(folders.size() == 0) {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("No '" + BOOKMARKS_FOLDER + "' folder found in the analysis with ID " + analysisId);
            }
            return new BookmarkUpdateCheckResult(lastCheck);
        }
        Guid bookmarkFolderGuid = null;
        for (StorageItem item : folders) {
            if (BOOKMARKS_FOLDER.equalsIgnoreCase(item.getTitle())) {
                bookmarkFolderGuid = item.getId();
            }
        }
        
        if ((bookmarkFolderGuid != null) && (folders.size() >= 2)) {
            
            // Find the most recently modified between the folders found
            Date lastModificationDate = new Date(0);
            for(StorageItem folder : folders) {
                if(folder.getModified().after(lastModificationDate)) {
                    lastModificationDate = folder.getModified();
                }
            }
            
            // If the last modification was on or before the last check, no bookmarks should be copied back to the client.
            if(!lastModificationDate.after(lastCheck)) {
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug("No bookmark modifications in the analysis with ID " + analysisId + " since the last check. Last modification date is: " + lastModificationDate + " and the last check was on: " + lastCheck);
                }
                return new BookmarkUpdateCheckResult(lastModificationDate);
            }
            
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("There has been bookmark modifications in the analysis with ID " + analysisId + " since the last check. Last modification date is: " + lastModificationDate + " and the last check was on: " + lastCheck);
            }
            
            PreparedStatement pst = null;
            Connection con = null;
            ResultSet rs = null;
            try {           
                con = m_dataSourceManager.getDataSource().getConnection();
                if (includeAll) {
                    if(LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Retrieving all bookmarks, irrespective of visibility, for the analysis with ID " + analysisId);
                    }                
                    if (lastCheck.getTime() <= 24*60*60*1000) {
                        pst = getPstIrrespectiveOfCallerAndTime(con,folders);
                    } else {
                        pst = getPstIrrespectiveOfCaller(con,bookmarkFolderGuid,lastCheck);
                    }
                } else {
                    if(LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Retrieving only the visible bookmarks for the analysis with ID " + analysisId);
                    }
                    pst = getPstForCallerAfterTime(con,bookmarkFolderGuid,lastCheck,caller);
                }
                
                rs = pst.executeQuery();
                // use HashSet to make it unique
                HashSet<Guid> itemsToLoad = new HashSet<Guid>();
                
                while(rs.next()) {
                    String itemId = rs.getString(1);
                    String itemType  = rs.getString(3);
                    if (m_bookmarkRelevantTypes.contains(itemType)) {
                        itemsToLoad.add(new Guid(itemId));
                    }
                }
                
                List<StorageItem> loadedItems = m_libraryManager.loadItems(new ArrayList<Guid>(itemsToLoad), EnumSet.of(Fields.DEFAULT, Fields.PROPERTIES, Fields.DEPENDENDENCIES), includeAll?m_libraryAdministrator:caller);

                HashMap<String,StorageItem> allBoookmarksAndNewAndModifiedResources = new HashMap<String, StorageItem>();
                HashMap<String,StorageItem> newOrModified  = new HashMap<String, StorageItem>();

                for (StorageItem item: loadedItems) {
                    String guidAsString = item.getId().toString();
                    allBoookmarksAndNewAndModifiedResources.put(guidAsString, item);
                    if(item.getModified().after(lastCheck)) {
                        newOrModified.put(guidAsString, item);
                    }
                }

                Guid attachmentId = null;
                if (newOrModified.size() > 0) {
                    // TODO: Should this attachment have something 'upparented' as parent or be a truly root level attachment?
                    Attachment attachment = loadContents(new ArrayList<StorageItem>(newOrModified.values()), m_libraryAdministrator);
                    attachment.setOwner(caller);
                    attachment.setDownloadable(true);
                    attachmentId = attachment.getId();
                }
                return new BookmarkUpdateCheckResult(lastModificationDate, m_serviceUtil.toLibraryItems(new ArrayList<StorageItem>(allBoookmarksAndNewAndModifiedResources.values())), attachmentId);
            } catch (SQLException e ) {
                throw new StorageException(StorageException.Fault.DATABASE_ERROR, e, new Object[] { "Cannot check for bookmark updates" });
            } finally {
                ConnectionUtil.close(con, pst, rs);
            }
        } else {
            LOGGER.debug("The folder structure for the analysis: " + analysisId + " lacks a bookmark folder or has wrong structure, bookmark synch failed");
        }
        
        return new BookmarkUpdateCheckResult(lastCheck);
	}
	
	
    private PreparedStatement getPstForCallerAfterTime(Connection con, Guid bookmarkFolderGuid, Date lastCheck, UserPrincipalImpl caller) throws SQLException {
        LOGGER.debug("Retrieving bookmarks for certain user, with respect to time");
	    PreparedStatement pst = null;
        try {
            pst = con.prepareStatement("select li.ITEM_ID, li.MODIFIED, li.ITEM_TYPE "
                    + "from LIB_ITEMS li "
                    + "where  "
                    + " (PARENT_ID = ?) " 
                    + " and (ITEM_TYPE = ?) " // bookmark type
                    + " and ((exists "
                    + "       (select 1 from LIB_PROPERTIES lp where "
                    + "        li.ITEM_ID = lp.ITEM_ID "   
                    + "        and upper(lp.PROPERTY_NAME) = upper('Visibility') "
                    + "        and upper(lp.PROPERTY_VALUE) = upper('Public'))) "
                    + "    	  or "
                    + "     li.CREATED_BY = ?) "
                    + "union all "
                    + "select li.ITEM_ID, li.MODIFIED, li.ITEM_TYPE "
                    + "from LIB_ITEMS li "
                    + "where (li.MODIFIED > ?) and (li.ITEM_ID in "
                    + "   (select REQUIRED_ID from LIB_RESOLVED_DEPEND where "
                    + "   DEPENDENT_ID in "
                    + "     (select li2.ITEM_ID from LIB_ITEMS li2 "
                    + "      where  "
                    + "      ( li2.ITEM_TYPE = ?) " // bookmark type
                    + "      and ( li2.PARENT_ID = ?)" 
                    // with checking for public required item versions
                    + "      and ((exists (select 1 from LIB_PROPERTIES lp "
                    + "            where li2.ITEM_ID = lp.ITEM_ID "
                    + "            and upper(lp.PROPERTY_NAME) = upper('Visibility') "
                    + "            and upper(lp.PROPERTY_VALUE) = upper('Public'))) "
                    + "      or li2.CREATED_BY = ?)" 
                    + "))) "
                    );
            
            pst.setString(1, bookmarkFolderGuid.toString());
            pst.setString(2, m_bookmarkItemType.getId().toString());
            pst.setString(3, caller.getGuid().toString());
            pst.setTimestamp(4, toSQLTimestamp(lastCheck), t_cal.get());
            
            pst.setString(5, m_bookmarkItemType.getId().toString());
            pst.setString(6, bookmarkFolderGuid.toString());
            pst.setString(7, caller.getGuid().toString());      
            return pst;
        } catch (SQLException e) {
            ConnectionUtil.close(pst);
            throw e;
        } 
    }



    private PreparedStatement getPstForCaller(Connection con, Guid bookmarkFolderGuid, TortenexPrincipalImpl caller) throws SQLException {
        LOGGER.debug("Retrieving bookmarks for certain user");
	    PreparedStatement pst = null;
        try {
            pst = con.prepareStatement("select li.ITEM_ID, li.MODIFIED, li.ITEM_TYPE "
                    + "from LIB_ITEMS li "
                    + "where  "
                    + " (PARENT_ID = ?) " 
                    + " and (ITEM_TYPE = ?) " // bookmark type
                    + " and ((exists "
                    + "       (select 1 from LIB_PROPERTIES lp where "
                    + "        li.ITEM_ID = lp.ITEM_ID "   
                    + "        and upper(lp.PROPERTY_NAME) = upper('Visibility') "
                    + "        and upper(lp.PROPERTY_VALUE) = upper('Public'))) "
                    + "    	  or "
                    + "     li.CREATED_BY = ?) "
                    + "union all "
                    + "select li.ITEM_ID, li.MODIFIED, li.ITEM_TYPE "
                    + "from LIB_ITEMS li "
                    + "where  (li.ITEM_ID in "
                    + "   (select REQUIRED_ID from LIB_RESOLVED_DEPEND where "
                    + "   DEPENDENT_ID in "
                    + "     (select li2.ITEM_ID from LIB_ITEMS li2 "
                    + "      where  "
                    + "      ( li2.ITEM_TYPE = ?) " // bookmark type
                    + "      and ( li2.PARENT_ID = ?)" 
                    // with checking for public required item versions
                    + "      and ((exists (select 1 from LIB_PROPERTIES lp "
                    + "            where li2.ITEM_ID = lp.ITEM_ID "
                    + "            and upper(lp.PROPERTY_NAME) = upper('Visibility') "
                    + "            and upper(lp.PROPERTY_VALUE) = upper('Public'))) "
                    + "      or li2.CREATED_BY = ?)" 
                    + "))) ");
            
            pst.setString(1, bookmarkFolderGuid.toString());
            pst.setString(2, m_bookmarkItemType.getId().toString());
            pst.setString(3, caller.getGuid().toString());
            pst.setString(4, m_bookmarkItemType.getId().toString());
            pst.setString(5, bookmarkFolderGuid.toString());
            pst.setString(6, caller.getGuid().toString());      
            return pst;
        } catch (SQLException e) {
            ConnectionUtil.close(pst);
            throw e;
        } 
    }



    private PreparedStatement getPstIrrespectiveOfCaller(Connection con, Guid bookmarkFolderGuid, Date lastCheck)
                    throws SQLException {
        LOGGER.debug("Retrieving all bookmarks after a modification date");
        PreparedStatement pst = null;
        try {
            pst = con.prepareStatement(" select li.ITEM_ID, li.MODIFIED, li.ITEM_TYPE "
                    + " from LIB_ITEMS li "
                    + " where  (PARENT_ID = ?) and ( ITEM_TYPE = ?) "
                    + " union all "
                    + " select  li.ITEM_ID, li.MODIFIED, li.ITEM_TYPE "
                    + " from LIB_ITEMS li "
                    + " where  (li.ITEM_ID in (select REQUIRED_ID from LIB_RESOLVED_DEPEND where "
                    + "                  DEPENDENT_ID in "
                    + "                      (select li2.ITEM_ID from LIB_ITEMS li2 "
                    + "                      where  "
                    + "                      ( li2.ITEM_TYPE = ? ) " // bookmark type 
                    + "                      and ( li2.PARENT_ID = ?) " // bookmark folder
                    + "                      ))) "
                    + " and (li.MODIFIED > ?) "
                    );
            pst.setString(1, bookmarkFolderGuid.toString());
            pst.setString(2, m_bookmarkItemType.getId().toString());
            pst.setString(3, m_bookmarkItemType.getId().toString());
            pst.setString(4, bookmarkFolderGuid.toString());
            pst.setTimestamp(5, toSQLTimestamp(lastCheck), t_cal.get());            
            return pst;
        } catch (SQLException e) {
            ConnectionUtil.close(pst);
            throw e;
        }         
        
    }
	
    
    /**
     * Rounds a Date object down to the nearest whole second and returns it as a SQL Timestamp.
     * @param mDate date as a java util date instance.
     * @return the java sql Timestamp instance, rounded down nearest second.
     */
    private Timestamp toSQLTimestamp(Date mDate) {
        // #TODO Move this function to a utility class
        long time = mDate.getTime();
        time -= time % 1000;
        return new Timestamp(time);
    }


    private PreparedStatement getPstIrrespectiveOfCallerAndTime(Connection con, List<StorageItem> folders)
                    throws SQLException {
        LOGGER.debug("Retrieving all bookmarks");
        PreparedStatement pst = null;
        try {
            pst = con.prepareStatement(" select li.ITEM_ID, li.MODIFIED, li.ITEM_TYPE  from LIB_ITEMS li where "
                + " ((PARENT_ID = ?) or (PARENT_ID = ?)) "
                );
            pst.setString(1, folders.get(0).getId().toString());
            pst.setString(2, folders.get(1).getId().toString());      
            return pst;
        } catch (SQLException e) {
            ConnectionUtil.close(pst);
            throw e;
        }         
    }


    private List<StorageItem> checkFolderDate(Guid analysisId,TortenexPrincipalImpl caller) throws StorageException {
        SearchParameters parameters = new SearchParameters();
        parameters.addType(m_folderItemType);
        parameters.setExpression("(TITLE::" + BOOKMARKS_FOLDER + " or TITLE::" + EMBEDDED_RESOURCES_FOLDER+ ") and PARENT_ID::" + analysisId);
        parameters.setIncludeHiddenItems(true);
        parameters.setMaximumNumberOfResults(0);
        List<StorageItem> folders = m_libraryManager.search(parameters, EnumSet.of(Fields.DEFAULT), caller);
        return folders;
    }
	
	
	
	private Attachment loadAnalysisNew(Guid analysisId, TortenexPrincipalImpl caller) throws StorageException {
        Robustness.validateArgumentNotNull("analysisId", analysisId);  
        Robustness.validateArgumentNotNull("caller", caller);
        
        StorageItem item = m_libraryManager.loadItem(analysisId, EnumSet.of(Fields.DEFAULT,Fields.PROPERTIES), caller);
        if(!item.getItemType().isAnalysis()) {
            throw new StorageException(StorageException.Fault.ILLEGAL_ARGUMENT, "Only analysis items can be loaded using this method.");
        }
        
        Attachment content = m_libraryManager.loadContent(analysisId, caller);
        List<StorageItem> folders = checkFolderDate(analysisId,caller);
        
        Guid bookmarkFolderGuid = null;
        for (StorageItem it : folders) {
            if (BOOKMARKS_FOLDER.equalsIgnoreCase(it.getTitle())) {
                bookmarkFolderGuid = it.getId();
            }
        }
        
        if ((bookmarkFolderGuid != null) && (folders.size() >= 2)) {
                    
            PreparedStatement pst = null;
            Connection con = null;
            ResultSet rs = null;
            try {           
                con = m_dataSourceManager.getDataSource().getConnection();
                pst = getPstForCaller(con, bookmarkFolderGuid, caller);
                rs = pst.executeQuery();
                // use HashSet to make it unique
                HashSet<Guid> itemsToLoad = new HashSet<Guid>();
                while(rs.next()) {
                    String itemId = rs.getString(1);
                    String itemType  = rs.getString(3);
                    if (m_bookmarkRelevantTypes.contains(itemType)) {
                        itemsToLoad.add(new Guid(itemId));
                    }
                }
                List<StorageItem> loadedItems = m_libraryManager.loadItems(new ArrayList<Guid>(itemsToLoad), EnumSet.of(Fields.DEFAULT, Fields.PROPERTIES, Fields.CONTENT), caller);

                HashMap<String,StorageItem> allBoookmarksAndResources = new HashMap<String, StorageItem>();

                for (StorageItem it : loadedItems) {
                    allBoookmarksAndResources.put(it.getId().toString(), it);
                }
                
                if(allBoookmarksAndResources.isEmpty()) {
                    if(LOGGER.isDebugEnabled()) {
                        LOGGER.debug("No bookmarks found, returning the analysis untouched.");
                    }
                    return content;
                } else {
                    if(LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Bookmarks found, adding them to the analysis.");
                    }
                    return addToAnalysis(m_attachmentManager, content, new ArrayList<StorageItem>(allBoookmarksAndResources.values()));
                    
                }
                
            } catch (SQLException e ) {
                throw new StorageException(StorageException.Fault.DATABASE_ERROR, e, new Object[] { "Cannot check for bookmark updates" });
            } finally {
                ConnectionUtil.close(con, pst, rs);
            }
            
        } else {
            LOGGER.debug("No bookmarks structue found, returning the analysis untouched.");
            return content;            
        }
                
    }
}
