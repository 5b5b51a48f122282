package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.library.ExternalLibraryWorker;
import com.tortenex.server.library.ExternalLibraryWorkerFactory;
import com.tortenex.server.library.ExternalStorageException;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.SQLUtil;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.DatabaseType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

@Command(group="library",
         name="check-external-library",
         properties = {"m_bootstrapConfigFile", "m_toolPassword"}
)

@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.CheckExternalLibraryCommand")
public class CheckExternalLibraryCommand extends AbstractDatabaseCommand {
	
	private static Logger s_log = LogManager.getLogger(CheckExternalLibraryCommand.class.getName());

	
	/** Instance fields */

	// List of all items in the library database.
	private ArrayList<Guid> m_itemsInDB;
	
	// List of all items in the external storage.
	private ArrayList<Guid> m_itemsInExt; 
	
	// List of all empty pointers. That is, all items in the library database that are not in the external storage.
	private ArrayList<Guid> m_emptyPointers;

	// List of all orphans. That is, all items in the external storage that are not in the library database.
	private ArrayList<Guid> m_orphans;
	
	// Hash map for storing metadata for all empty pointers
	private final HashMap<Guid, HashMap<String, String>> m_libraryMetaData = new HashMap<Guid, HashMap<String, String>>();

	
	/** Static fields */
		
	// The number of items per metadata query.
	private static final int CHUNK_SIZE = 25;

	
	// Maps the GUIDs of all hidden items in the library database.
	// TODO: Turn into a HashSet.
	private static final HashMap<String, Guid> HIDDEN_ITEMS = new HashMap<String, Guid>() {{
	put("root", new Guid("6b67ec30-712e-11dd-7434-00100a64217d"));
	put ("RelatedItems", new Guid("4dad81b0-4e2b-44ff-9a6d-ff7b5c862649"));
	put ("AnalysisStates", new Guid("864d749e-794c-477f-87ea-03be54fded87"));
	put ("Tasks", new Guid("6fdbc6a1-a719-465b-b6ef-94261459a497"));
	}};

	// Full line width 
	private static final int FULL_LINE_WIDTH = 80;
		
	// Line widths for the tabs in the metadata map
	private static final int FIRST_TAB_WIDTH = 2;
	private static final int SECOND_TAB_WIDTH = 16;

	// Walks from the item up to the root: LVL 0 is the item itself and grows toward the root.
	// Sorting by LVL descending yields root-first order, and the root, which has a null PARENT_ID,
	// is left out.
	private static final String MSSQL_GUID_TO_PATH_SQL =
					  "with CTE as ("
					+ " select TITLE, PARENT_ID, 0 as LVL"
					+ " from LIB_ITEMS"
					+ " where ITEM_ID = ?"
					+ " union all select parent.TITLE, parent.PARENT_ID, child.LVL+1"
					+ " from LIB_ITEMS parent, CTE child"
					+ " where parent.ITEM_ID = child.PARENT_ID)"
					+ " select TITLE from CTE where not PARENT_ID is null order by LVL desc";
	
	// Same result as the MS SQL query: CONNECT BY follows PARENT_ID upward, LEVEL descending gives
	// root-first order, and the root row is filtered out.
	private static final String ORACLE_GUID_TO_PATH_SQL =
					  " SELECT TITLE "
					+ " FROM LIB_ITEMS "
					+ " WHERE NOT PARENT_ID IS NULL "
					+ " CONNECT BY PRIOR PARENT_ID = ITEM_ID "
					+ " START WITH ITEM_ID = ? "
					+ " ORDER BY LEVEL DESC ";

	public CheckExternalLibraryCommand () {
	}
	
	

	@Override
	public void run() throws CommandException {

	   	Connection con = null;

	   	try {	
	   		
	   		/** Connect to the library database */
	   		System.out.print("Connecting to the library...");
	 		con = getConnection();
	   		System.out.println("OK");
	
	   		/** Get the external library worker */
	   		ExternalLibraryWorker externalLibraryWorker = ExternalLibraryWorkerFactory.getWorker(getConfiguration()); 
	   		
	   		/** Fetch all items from the database excluding hidden items */
	   		m_itemsInDB = getLibItems(con);
	
		   	/* Get all keys from the external library */
	   		try {
	   			System.out.print("Retrieving items from external storage...");
	   			m_itemsInExt = externalLibraryWorker.getAllStoredItemGuids();
	   			System.out.println("OK");
	   		}
	   		catch (ExternalStorageException exc) {
	   			String message = "Error: could not list items in external storage";
	   			s_log.error(message, exc);
	   			throw new CommandException(message);
	   		}
	
	   		/** Compare the external store to the library: find empty pointers and orphans */
	   		System.out.print("Comparing database to external storage...");
	   		
	   		// Find the empty pointers: all items in the DB minus the all items in the external storage.
	   		m_emptyPointers = new ArrayList<Guid>(m_itemsInDB) ; // Creates a copy. Without, m_itemsInDB would be destroyed.
	   		// Guid equality drives both differences; removeAll deletes every occurrence, so
	   		// duplicate GUIDs in one list never survive. Each call is proportional to the product
	   		// of the two list sizes.
	   		m_emptyPointers.removeAll(m_itemsInExt);

	   		// Find the orphans: all items in external external storage minus all items in the DB.
	   		m_orphans  = new ArrayList<Guid>(m_itemsInExt); // Creates a copy. Without, m_itemsInExt would be destroyed
	   		m_orphans.removeAll(m_itemsInDB);
	   		
	   		System.out.println("OK");
	   		
	   		
	   		/** Report empty pointers, if any */
	   		if (!(CollectionUtil.isEmpty(m_emptyPointers))) {
	
	   			System.out.println("Found " + m_emptyPointers.size() + " empty pointer" + (m_emptyPointers.size() > 1 ? "s" : "") + ".");
	   			
	   			/* Fill in the m_libraryMetadata map for the empty pointers*/
	   			System.out.println("Retrieving meta data...");

	   			try {
	
		   			// Query the metadata in chunks of at most CHUNK_SIZE items.
		   			ArrayList<Guid> chunk = new ArrayList<Guid> ();
		  			// Metadata is fetched in batches of CHUNK_SIZE; 60 empty pointers give queries
		  			// of 25, 25 and 10.
		  			for (Guid guid : m_emptyPointers) {
		  				chunk.add(guid);
		  				if (chunk.size() >= CHUNK_SIZE) {
			  				gatherLibraryMetadataForItems(con, chunk);
			  				chunk = new ArrayList<Guid> ();
		  				}
		  			}
		  			// Sends the final partial batch, if there is one.
		  			if(chunk.size() > 0)
		  				gatherLibraryMetadataForItems(con, chunk);
		   			
		  		} finally {
		   			// The database is not used after this point; the orphan report reads only from
		   			// external storage.
		   			ConnectionUtil.close(con);
		   		}
	  		
	   		
   			   /* Print the library metadata for the empty pointers */
					StringBuilder sb = new StringBuilder();
					
					appendLine(sb, FULL_LINE_WIDTH, true);
					sb.append("Items in database but not in external storage:\n");
					appendLine(sb, FULL_LINE_WIDTH, true);
					
					for (Guid id : m_emptyPointers) {
						appendWhiteSpace(sb, FIRST_TAB_WIDTH);
						sb.append("ID: ");
						sb.append(id);
						appendLine(sb, FULL_LINE_WIDTH, false);
						// Null when the item matched no row in the metadata query, for instance
						// when the inner joins to USERS or LIB_ITEM_TYPES find no match.
						HashMap<String, String> metaData = m_libraryMetaData.get(id);
						if (metaData == null || metaData.isEmpty()) {
							appendWhiteSpace(sb, FIRST_TAB_WIDTH);
							sb.append("No metadata found for object" );
						}
						else {
							appendMap(sb, metaData, FIRST_TAB_WIDTH, SECOND_TAB_WIDTH);
						}
						appendLine(sb, FULL_LINE_WIDTH, true);
				
						// Each item is printed on its own and the builder is reset, so output
						// appears as the report proceeds.
						System.out.println(sb.toString());
						sb = new StringBuilder();
						
					}
	   		}
			
	   		/* Report orphans, if any */
	   		if (!(CollectionUtil.isEmpty(m_orphans))) {
	
	   			StringBuilder sb = new StringBuilder();
	   			System.out.println("Found " + m_orphans.size() + " orphaned item" + (m_orphans.size() > 1 ? "s" : "") + ".");
	   			System.out.println("Retrieving meta data...");
	
	   			appendLine(sb, FULL_LINE_WIDTH, true);
				sb.append("Items in external storage but not in database:\n");
				appendLine(sb, FULL_LINE_WIDTH, true);
				
			   	for (Guid id : m_orphans) {

					appendWhiteSpace(sb, FIRST_TAB_WIDTH);
			   		sb.append("ID: ");
			   		sb.append(id);
			   		appendLine(sb, FULL_LINE_WIDTH, false);		   		

					// Orphans have no database row, so their metadata can come only from external
					// storage.
					HashMap<String, String> metaData = externalLibraryWorker.getAvailableMetaDataForItem(id);
					if (metaData.isEmpty()) {
						appendWhiteSpace(sb, FIRST_TAB_WIDTH);
						sb.append("No metadata found for object" );
					}
					else {
						appendMap(sb, metaData, FIRST_TAB_WIDTH, SECOND_TAB_WIDTH);
					}
					
					appendLine(sb, FULL_LINE_WIDTH, true);
					
					System.out.println(sb.toString());
					sb = new StringBuilder();
			   	}
	   		}
	    } finally {
			ConnectionUtil.close(con);
	    }
	   	System.out.println("Done");
	}

	

	
	/* Private method: getLibItems
	 * Retrieves all items from the library except for the hidden items listed in HIDDEN_ITEMS
	 */
	private ArrayList<Guid> getLibItems(Connection con) {
		final ArrayList<Guid> libItems = new ArrayList<Guid>();
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			System.out.print("Retrieving items from database...");
			// Every item is selected here, hidden ones included; they are removed after the query.
			pst = con.prepareStatement(" SELECT ITEM_ID FROM LIB_ITEMS ");
			rs = pst.executeQuery();
			System.out.println("OK");

			while (rs.next()) {
				libItems.add(new Guid(rs.getString(1)));
			}
			
		} catch (SQLException exc) {
			String message = "There was an error connecting to the database.";
			s_log.error(message, exc);
			throw new CommandException(message);
		} finally {
			ConnectionUtil.close(pst, rs);
		}
		// Strip hidden items from the list
		libItems.removeAll(HIDDEN_ITEMS.values());
		return libItems;
	}
	
	
	private void appendLine(StringBuilder sb, int width, boolean bold) {
		char lineSegment = (bold ? '=' : '-');
		// Starts the rule on a fresh line unless the text already ends with a newline; a builder
		// with fewer than two characters gets no leading newline.
		if (sb.length() > 1 && sb.charAt(sb.length()-1) != '\n')
			sb.append('\n');
	   	for (int i = 0; i < width; i++) {
	   		sb.append(lineSegment);
	   	}
	   	sb.append('\n');
	}
	
	private void appendWhiteSpace(StringBuilder sb, int n) {
		for (int i = 0; i < n; i++)
			sb.append(" ");
	}
	
    // TODO: Doesn't need firstTab if you precalc the longest key length
	/* Private method appendMap
	 * Appends the elements of map to the stringbuilder object in a legible format 
	 *    key1:   value1
	 */
	private void appendMap(StringBuilder sb, Map<String, String> map, int preTab, int firstTab) {
		for (Map.Entry<String, String> e: map.entrySet() ) {
			appendWhiteSpace(sb, preTab);
			sb.append(e.getKey());
			sb.append(':');
			// Pads values into one column: with firstTab 16, "title:" is followed by 16-5-1 = 10
			// spaces. A key of 16 characters or more produces no padding.
			appendWhiteSpace(sb, firstTab - e.getKey().length() - 1);
			sb.append(e.getValue());
			sb.append('\n');
		}
	
	}

	/* Attempts to fill in the metadata for the given items */
	private void gatherLibraryMetadataForItems(Connection con, List<Guid> ids) {
		
		StringBuilder query = new StringBuilder();
		query.append(" SELECT lib.ITEM_ID, lib.TITLE, lib.MODIFIED, typ.DISPLAY_NAME, usr.DISPLAY_NAME");
		query.append(" FROM LIB_ITEMS lib INNER JOIN USERS usr ON lib.CREATED_BY = usr.USER_ID");
		query.append(" JOIN LIB_ITEM_TYPES typ ON typ.TYPE_ID = lib.ITEM_TYPE");
		query.append(" WHERE ITEM_ID IN ");
		
        // The caller limits the number of ids to at most CHUNK_SIZE.
		query.append(SQLUtil.generateParamListInParenthesis(ids.size()));
		PreparedStatement pst = null;
		ResultSet rs = null;
		
		System.out.print("Connecting to the library...");
		try {
			System.out.println("OK");
			System.out.print("Retrieving metadata from database...");
			pst = con.prepareStatement(query.toString());
			int parameter = 1;
            for(Guid id : ids) {
                pst.setString(parameter, id.toString());
                parameter++;
            }
			rs = pst.executeQuery();
			System.out.println("OK");

			while (rs.next()) {
				// Insertion order is kept, so fields print as title, lastmodified, type,
				// createdby, path.
				HashMap<String,String> metadata = new LinkedHashMap<String,String>();
				metadata.put("title",rs.getString(2));
				metadata.put("lastmodified", rs.getString(3));
				metadata.put("type", rs.getString(4));
				metadata.put("createdby", rs.getString(5));
				// Add the path generated from the guid
				metadata.put("path", guidToPath(con, new Guid(rs.getString(1))));
				
				// Keyed by the GUID read from the row, which is the key run() looks up when
				// printing.
				m_libraryMetaData.put(new Guid(rs.getString(1)), metadata);					
			}

		} catch (SQLException exc) {
			String message = "There was an error gathering metadata from the database";
			s_log.error(message, exc);
			throw new CommandException(message);
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}


	/* guidToPath()
	 * Uses a recursive SQL query to find the tree structure of the item with the given GUID.
	 */
	private String guidToPath(Connection con, Guid id) {
		StringBuilder path = new StringBuilder();
		
		PreparedStatement pst = null;
        ResultSet rs = null;

		try {

	        final DatabaseType databaseType = getDatabaseType();
			// Only Oracle and MS SQL compatible databases are supported; anything else stops the
			// command.
			if (DatabaseType.ORACLE.isCompatibleWith(databaseType)) {
				// Oracle method
				pst = con.prepareStatement(ORACLE_GUID_TO_PATH_SQL);
			}
			// MS SQL method
			else if (DatabaseType.MSSQL.isCompatibleWith(databaseType)) {
				pst = con.prepareStatement(MSSQL_GUID_TO_PATH_SQL);
			
			} else {
				throw new CommandException("Error: could not determine the database type");
			}
			
			pst.setString(1, id.toString());
			rs = pst.executeQuery();
			// Item "Report" in folder "Sales" under the root yields "/Sales/Report"; an item
			// directly under the root yields just its own title.
			while (rs.next()) {
				path.append('/');
				path.append(rs.getNString(1));
			}
		} catch (SQLException exc) {
			String message = "Error: could not calculate the path of the object with GUID " + id.toString();
			s_log.error(message, exc);
			throw new CommandException(message);
		} finally {
			ConnectionUtil.close(pst, rs);
		}

		return path.toString();
		
	}
}
